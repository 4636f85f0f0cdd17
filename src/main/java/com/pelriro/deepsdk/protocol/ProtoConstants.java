/*
 * Holds the fixed values of the device protocol shared by the clients. These are the reply
 * timeouts, the client type and link codes used as frame sender and receiver, and the command sets
 * with their command ids. They also include command and encryption types, result codes, volume and
 * brightness mode bytes, and the texts used for ProtocolException. Nothing here is computed;
 * frames carry these bytes as they are, so changing one changes what goes on the wire.
 */
package com.pelriro.deepsdk.protocol;

public class ProtoConstants {

    /**
     * Bounds each waitSync call in BaseProtoClient, so a reply later than 2000 ms surfaces as
     * ERR_WAIT_TIMEOUT.
     */
    public static final int SYNC_TIMEOUT_MS = 2000;

    public static final int ASYNC_TIMEOUT_MS = 3000;

    /**
     * Client types fill the sender and receiver type fields of a frame. BaseProtoClient addresses
     * camera and volume commands to SDK and focus commands to PROXY.
     */
    public static final byte CLIENT_TYPE_MCU = 0x00;
    public static final byte CLIENT_TYPE_PROXY = 0x01;
    public static final byte CLIENT_TYPE_SDK = 0x02;
    public static final byte CLIENT_TYPE_USER = 0x03;
    public static final byte CLIENT_TYPE_UTILS = 0x04;

    public static final byte CLIENT_SEQ_BLUETOOTH = 0x00;
    public static final byte CLIENT_SEQ_UDP = 0x01;

    // Command sets
    public static final byte CMDSET_GENERAL = (byte) 0x00;
    /**
     * Every API method in BaseProtoClient sends its commands in the glass set.
     */
    public static final byte CMDSET_TOB_GLASS = (byte) 0x01;
    public static final byte CMDSET_TOB_FIRE_FIGHTING = (byte) 0x02;

    /**
     * Command ids only mean something together with their set. For example, 0x22 is
     * REQUESTFILESEND here but GET_FOCUS_AUTO in the glass set, and 0x28 is DELETEFILE here but
     * SETCAMERAVIEWPOS there.
     */
    public static final byte DMR_GENERAL_CMDID_RESERVED = (byte) 0x00;  //预留该指令字
    public static final byte DMR_GENERAL_CMDID_GETVERSION = (byte) 0x01;
    public static final byte DMR_GENERAL_CMDID_SETAUTOPUSHPARAM = (byte) 0x02;
    public static final byte DMR_GENERAL_CMDID_GETAUTOPUSHPARAM = (byte) 0x03;
    public static final byte DMR_GENERAL_CMDID_PUSHPARAM = (byte) 0x04;
    public static final byte DMR_GENERAL_CMDID_SETMUTIPLEPARAM = (byte) 0x05;
    public static final byte DMR_GENERAL_CMDID_GETMUTIPLEPARAM = (byte) 0x06;
    public static final byte DMR_GENERAL_CMDID_UPGRADEREQUESTENTER = (byte) 0x07;
    public static final byte DMR_GENERAL_CMDID_UPGRADEREQUESTRECEIVE = (byte) 0x08;
    public static final byte DMR_GENERAL_CMDID_UPGRADEWRITEDATA = (byte) 0x09;
    public static final byte DMR_GENERAL_CMDID_UPGRADEWRITEFINISH = (byte) 0x0A;
    public static final byte DMR_GENERAL_CMDID_REBOOTDEVICE = (byte) 0x0B;
    public static final byte DMR_GENERAL_CMDID_QUERYDEVICESTATE = (byte) 0x0C;
    public static final byte DMR_GENERAL_CMDID_SETVERSION = (byte) 0x0D;
    public static final byte DMR_GENERAL_CMDID_HEARTBREAK = (byte) 0x0E;
    public static final byte DMR_GENERAL_CMDID_PING = (byte) 0x0F;
    public static final byte DMR_GENERAL_CMDID_DEVICESELFUPGRADEFINISH = (byte) 0x10;
    public static final byte DMR_GENERAL_CMDID_UPGRADEREQUESTENTERFORCE = (byte) 0x11;

    public static final byte DMR_GENERAL_CMDID_REQUESTFILESEND = (byte) 0x22;
    public static final byte DMR_GENERAL_CMDID_REQUESTFILERECEIVE = (byte) 0x23;
    public static final byte DMR_GENERAL_CMDID_FILEDATA = (byte) 0x24;
    public static final byte DMR_GENERAL_CMDID_FILERECEIVEFAILED = (byte) 0x25;
    public static final byte DMR_GENERAL_CMDID_SENDCOMMONDATA = (byte) 0x26;
    public static final byte DMR_GENERAL_CMDID_RECEIVECOMMONDATA = (byte) 0x27;
    public static final byte DMR_GENERAL_CMDID_DELETEFILE = (byte) 0x28;

    public static final byte DMR_GENERAL_CMDID_ACTIVATEDEVICE = (byte) 0x32;

    public static final byte DMR_GENERAL_CMDID_DISCONNECTNOTIFY = (byte) 0x47;

    public static final byte DMR_GENERAL_CMDID_SETDATE = (byte) 0x4A;
    public static final byte DMR_GENERAL_CMDID_GETDATE = (byte) 0x4B;
    public static final byte DMR_GENERAL_CMDID_GETVERSIONCONFIG = (byte) 0x4F;
    public static final byte DMR_GENERAL_CMDID_GETDEVICETEMPERATURE = (byte) 0x54;
    public static final byte DMR_GENERAL_CMDID_GETDEVICELAUNCHINFO = (byte) 0x55;

    public static final byte DMR_GENERAL_CMDID_SETFIRMWAREPACKAGEINFO = (byte) 0x61;
    public static final byte DMR_GENERAL_CMDID_GETFIRMWAREPACKAGEINFO = (byte) 0x62;

    /**
     * From 0x80 upward the value exceeds Java's signed byte range, so the cast wraps it. 0x80 is
     * stored as -128 and 0xFF as -1, and these still match a received byte when compared as a
     * byte.
     */
    public static final byte DMR_GENERAL_CMDID_PUSHLOCALIP = (byte) 0x80;
    public static final byte DMR_GENERAL_CMDID_GETTWIFISTATE = (byte) 0x81;
    public static final byte DMR_GENERAL_CMDID_ENABLEWIFI = (byte) 0x82;
    public static final byte DMR_GENERAL_CMDID_DISABLEWIFI = (byte) 0x83;
    public static final byte DMR_GENERAL_CMDID_CONNECTWIFI = (byte) 0x84;
    public static final byte DMR_GENERAL_CMDID_NEEDENCRY = (byte) 0xCC;
    public static final byte DMR_GENERAL_CMDID_LOG = (byte) 0xF0;
    public static final byte DMR_GENERAL_CMDID_PUSHSTATUS = (byte) 0xF1;
    public static final byte DMR_GENERAL_CMDID_SPECIALUSE = (byte) 0xFE;
    public static final byte DMR_GENERAL_CMDID_GETDEVICEINFO = (byte) 0xFF;

    /**
     * The settings commands below come in set/get pairs one apart, such as SET_FOCUS_ABSOLUTE 0x23
     * and GET_FOCUS_ABSOLUTE 0x24, or SETCAMERAOFFSET 0x2A and GETCAMERAOFFSET 0x2B.
     */
    public static final byte DMR_ARGLASS_CMDID_STATUSPUSH = (byte) 0x17;         //状态上报
    public static final byte DMR_ARGLASS_CMDID_SETSTATUEPUSHFREQUENCY = (byte) 0x18;
    public static final byte DMR_ARGLASS_CMDID_PLAYSOUNDTEST = (byte) 0x1C;         //播放声音测试
    public static final byte DMR_ARGLASS_CMDID_SETPLAYSOUNDVOLUME = (byte) 0x1D;         //设置播放音量
    public static final byte DMR_ARGLASS_CMDID_GETPLAYSOUNDVOLUME = (byte) 0x1E;         //获取播放音量
    public static final byte DMR_ARGLASS_CMDID_SETOPTOBRIGHTNESS = (byte) 0x1F;         //设置光机亮度
    public static final byte DMR_ARGLASS_CMDID_GETOPTOBRIGHTNESS = (byte) 0x20;         //获取光机亮度
    public static final byte DMR_ARGLASS_CMDID_SET_FOCUS_AUTO = (byte) 0x21;         //设置自动对焦
    public static final byte DMR_ARGLASS_CMDID_GET_FOCUS_AUTO = (byte) 0x22;         //获取自动对焦
    public static final byte DMR_ARGLASS_CMDID_SET_FOCUS_ABSOLUTE = (byte) 0x23;         //设置手动对焦
    public static final byte DMR_ARGLASS_CMDID_GET_FOCUS_ABSOLUTE = (byte) 0x24;         //获取手动对焦
    public static final byte DMR_ARGLASS_CMDID_SETCAMERAVIEWPOS = (byte) 0x28;         //设置摄像头
    public static final byte DMR_ARGLASS_CMDID_GETCAMERAVIEWPOS = (byte) 0x29;         //获取摄像头
    public static final byte DMR_ARGLASS_CMDID_SETCAMERAOFFSET = (byte) 0x2A;         //设置摄像头偏移
    public static final byte DMR_ARGLASS_CMDID_GETCAMERAOFFSET = (byte) 0x2B;         //获取摄像头偏移

    /* DMR 协议相关指令 */
    //DMR_CMDTYPE_RRPE
    public static final byte DMR_CMDTYPE_REQ_ACK_NO = (byte) 0x00;    //请求,无回复(无ACK)
    public static final byte DMR_CMDTYPE_REQ_ACK_PUSH = (byte) 0x01;    //推送,无回复(无ACK)
    /**
     * REQ_ACK_DATA is the type sent by each helper that waits for a reply, and REQ_ACK_NO is the
     * one sent by sendNoResponse.
     */
    public static final byte DMR_CMDTYPE_REQ_ACK_DATA = (byte) 0x02;    //请求,需要回复数据

    //DMR_ENCRYTYPE
    public static final byte DMR_ENCRYTYPE_NOENCRYPTION = (byte) 0x00;        /*无加密*/
    /**
     * BaseProtoClient only ever sends NOENCRYPTION; these other values fill the same frame field.
     */
    public static final byte DMR_ENCRYTYPE_DICTENCRYPTION = (byte) 0x01;        /*固定字典加密*/
    public static final byte DMR_ENCRYTYPE_PRIVATEENCRYPTION = (byte) 0x02;        /*私有通信加密*/
    public static final byte DMR_ENCRYTYPE_SIMPLEENCRYPTION = (byte) 0x03;        /*简单加密*/
    public static final byte DMR_ENCRYTYPE_SIMPLEENCRYPTION_0F = (byte) 0x0F;        /*简单加密*/

    /**
     * This is the result byte in replies. BaseProtoClient throws ERR_RET_n for codes 1 to 4 and
     * treats OK or any unlisted value as success.
     */
    public static final byte DMR_GENERAL_OK = (byte) 0x00;
    public static final byte DMR_GENERAL_BUSY = (byte) 0x01;
    public static final byte DMR_GENERAL_ERROR = (byte) 0x02;
    public static final byte DMR_GENERAL_NOT_SUPPORT = (byte) 0x03;
    public static final byte DMR_GENERAL_PRRAM_ERROR = (byte) 0x04;

    /**
     * Volume modes travel as the mode byte of GeneralSetReq or syncGet. setVolume and getVolume
     * use PERCENTAGE with levels 0 to 15, and mute uses MUTE.
     */
    public static final byte DMR_ARGLAS_VOLUME_MODE_PERCENTAGE = (byte) 0x01;  /* 百分比模式 1档 */
    public static final byte DMR_ARGLAS_VOLUME_MODE_PLUS_ONE = (byte) 0x02;  /* +1格 */
    public static final byte DMR_ARGLAS_VOLUME_MODE_MINUS_ONE = (byte) 0x03;  /* -1格 */
    public static final byte DMR_ARGLAS_VOLUME_MODE_MUTE = (byte) 0x04;  /* 静音 */
    public static final byte DMR_ARGLAS_VOLUME_MODE_TAS2505_ABS = (byte) 0x05;  /* 绝对值 z7 数字值 */

    /**
     * Brightness modes reuse the numbers 1 to 4 of the volume modes, and which list applies
     * follows from the command id they are sent with.
     */
    public static final byte DMR_ARGLAS_BRIGHTNESS_MODE_PERCENTAGE = (byte) 0x01;  /* 百分比模式 1档 */
    public static final byte DMR_ARGLAS_BRIGHTNESS_MODE_PLUS_ONE = (byte) 0x02;  /* +1格 */
    public static final byte DMR_ARGLAS_BRIGHTNESS_MODE_MINUS_ONE = (byte) 0x03;  /* -1格 */
    public static final byte DMR_ARGLAS_BRIGHTNESS_MODE_MUTE = (byte) 0x04;  /* 静音 */
    public static final byte DMR_ARGLAS_BRIGHTNESS_MODE_PWM = (byte) 0x05;  /* 绝对值 PWM 数字值 */
    public static final byte DMR_ARGLAS_BRIGHTNESS_MODE_CURRENT = (byte) 0x06;  /* 绝对值 电流 数字值 */

    public static final byte DMR_ARGLASS_APPLICATION_MODE = 0x00;//应用模式
    public static final byte DMR_ARGLASS_BOOTLOADER_MODE = 0x01;//引导模式

    //音量档位配置
    public static final byte SPK_Volume_Base_Mute = (byte) 0x00;  //静音
    /**
     * Each level is 0x10 above the previous one, from 0x00 through 0x50.
     */
    public static final byte SPK_Volume_Base_06dB = (byte) 0x10;  //-6db
    public static final byte SPK_Volume_Base_12dB = (byte) 0x20;  //-12db
    public static final byte SPK_Volume_Base_18dB = (byte) 0x30;  //-18db
    public static final byte SPK_Volume_Base_24dB = (byte) 0x40;  //-24db
    public static final byte SPK_Volume_Base_32dB = (byte) 0x50;  //-32db


    public static final String ERR_SEND_FAIL = "Cannot send protocol frame.";
    public static final String ERR_WAIT_TIMEOUT = "Wait for response timeout.";
    /**
     * ERR_PARAM is a String.format pattern taking a name and two integer bounds. The volume check,
     * for example, yields "Illegal parameter:volume,Out of range 0 to 15.".
     */
    public static final String ERR_PARAM = "Illegal parameter:%s,Out of range %d to %d.";
    /**
     * ERR_RET_1 to ERR_RET_4 pair with result codes 1 to 4: BUSY, ERROR, NOT_SUPPORT and
     * PRRAM_ERROR.
     */
    public static final String ERR_RET_1 = "Response:device busy.";
    public static final String ERR_RET_2 = "Response:error.";
    public static final String ERR_RET_3 = "Response:command not supported.";
    public static final String ERR_RET_4 = "Response:parameter error.";
    public static final String ERR_CAM_POS = "Error CameraViewPos data.";
    public static final String ERR_CAM_OFFSET = "Error CameraOffset data.";
    public static final String ERR_WIFI_ACCESS = "error wifi access data";
}
