/* SerialManager's natives: opens a serial device with termios and keeps its descriptor. */
#include <fcntl.h>
#include <jni.h>
#include <termios.h>
#include <unistd.h>

static int serialFd = -1;

static speed_t toSpeed(int baudRate) {
    switch (baudRate) {
        case 1200: return B1200;
        case 2400: return B2400;
        case 4800: return B4800;
        case 9600: return B9600;
        case 19200: return B19200;
        case 38400: return B38400;
        case 57600: return B57600;
        case 115200: return B115200;
        case 230400: return B230400;
        case 460800: return B460800;
        case 921600: return B921600;
        default: return B0;
    }
}

/* Sets speed, data bits (5 to 8), stop bits (1 or 2) and parity ('N', 'O' or 'E'); raw mode is set apart. */
JNIEXPORT jboolean JNICALL
Java_com_pelriro_deepsdk_io_serial_SerialManager_nativeOpenSerial(JNIEnv *env, jclass clazz, jstring devPath,
                                                                  jint baudRate, jint dataBits, jint stopBits,
                                                                  jchar parity) {
    static const tcflag_t sizes[] = {CS5, CS6, CS7, CS8};
    speed_t speed = toSpeed(baudRate);
    if (!devPath || speed == B0 || dataBits < 5 || dataBits > 8 || (stopBits != 1 && stopBits != 2)
        || (parity != 'N' && parity != 'O' && parity != 'E')) {
        return JNI_FALSE;
    }
    const char *path = (*env)->GetStringUTFChars(env, devPath, NULL);
    int fd = open(path, O_RDWR | O_NOCTTY);
    (*env)->ReleaseStringUTFChars(env, devPath, path);
    struct termios options;
    if (fd < 0) return JNI_FALSE;
    if (tcgetattr(fd, &options) != 0) {
        close(fd);
        return JNI_FALSE;
    }
    cfsetispeed(&options, speed);
    cfsetospeed(&options, speed);
    options.c_cflag &= ~(CSIZE | CSTOPB | PARENB | PARODD);
    options.c_cflag |= sizes[dataBits - 5] | CLOCAL | CREAD;
    if (stopBits == 2) options.c_cflag |= CSTOPB;
    if (parity != 'N') options.c_cflag |= PARENB;
    if (parity == 'O') options.c_cflag |= PARODD;
    if (tcsetattr(fd, TCSANOW, &options) != 0) {
        close(fd);
        return JNI_FALSE;
    }
    if (serialFd >= 0) close(serialFd);
    serialFd = fd;
    return JNI_TRUE;
}

/* Raw mode: bytes pass unchanged, with no line editing, echo, signals or output processing;
 * the line settings made at open stay. Without it the port keeps its line discipline. */
JNIEXPORT jboolean JNICALL
Java_com_pelriro_deepsdk_io_serial_SerialManager_nativeSetRawMode(JNIEnv *env, jclass clazz, jboolean rawMode) {
    struct termios options;
    if (serialFd < 0 || tcgetattr(serialFd, &options) != 0) return JNI_FALSE;
    if (!rawMode) return JNI_TRUE;
    options.c_iflag &= ~(IGNBRK | BRKINT | PARMRK | ISTRIP | INLCR | IGNCR | ICRNL | IXON);
    options.c_oflag &= ~OPOST;
    options.c_lflag &= ~(ECHO | ECHONL | ICANON | ISIG | IEXTEN);
    options.c_cc[VMIN] = 1;
    options.c_cc[VTIME] = 0;
    return tcsetattr(serialFd, TCSANOW, &options) == 0 ? JNI_TRUE : JNI_FALSE;
}
