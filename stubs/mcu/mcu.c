/*
 * Stand-in for the glasses' MCU (a device): a UDP responder on 127.0.0.1:19500 that answers the
 * SDK's requests to the MCU (type 0) or the proxy (type 1) with ret 0, framed as in
 * src/main/cpp/protoframe.h. It keeps the focus mode, the absolute focus and the ISP parameters,
 * and prints each command it handles on one line.
 *
 *   mcu [port] [ISP parameter 0]     (ISP parameters start unset: 0xFFFF)
 */
#include <arpa/inet.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include "protoframe.h"

#define CMDSET_GENERAL 0x00
#define CMDSET_TOB_GLASS 0x01
#define GETMUTIPLEPARAM 0x06
#define SET_FOCUS_AUTO 0x21
#define SET_FOCUS_ABSOLUTE 0x23
#define GET_FOCUS_ABSOLUTE 0x24
#define REQ_ACK_DATA 0x02
#define ISP_FIRST 8
#define ISP_COUNT 32

static int focusMode, focus;
static uint16_t isp[ISP_COUNT];

/* Handles one request; fills reply's data and returns 1 when it is answered. */
static int handle(const pf_frame *req, pf_frame *reply) {
    reply->length = 1;
    reply->data[0] = 0; /* DMR_GENERAL_OK */
    if (req->cmdSet == CMDSET_TOB_GLASS && req->cmdId == SET_FOCUS_AUTO && req->length >= 1) {
        focusMode = req->data[0];
        printf("SET_FOCUS_AUTO %s\n", focusMode ? "auto" : "fixed");
    } else if (req->cmdSet == CMDSET_TOB_GLASS && req->cmdId == SET_FOCUS_ABSOLUTE && req->length >= 3) {
        focus = req->data[1] | (req->data[2] << 8);
        printf("SET_FOCUS_ABSOLUTE %d\n", focus);
    } else if (req->cmdSet == CMDSET_TOB_GLASS && req->cmdId == GET_FOCUS_ABSOLUTE) {
        uint8_t data[] = {0, 0, focus & 0xFF, focus >> 8};  /* ret, mode, value */
        memcpy(reply->data, data, sizeof data);
        reply->length = sizeof data;
        printf("GET_FOCUS_ABSOLUTE %d\n", focus);
    } else if (req->cmdSet == CMDSET_GENERAL && req->cmdId == GETMUTIPLEPARAM && req->length >= 4) {
        int first = req->data[0] | (req->data[1] << 8), count = req->data[2] | (req->data[3] << 8);
        for (int i = 0; i < count && 1 + 2 * i + 1 < PF_MAX_DATA; i++) {
            int index = first - ISP_FIRST + i;
            uint16_t value = index >= 0 && index < ISP_COUNT ? isp[index] : 0xFFFF;
            reply->data[1 + 2 * i] = value & 0xFF;
            reply->data[2 + 2 * i] = value >> 8;
            reply->length = (uint16_t) (1 + 2 * (i + 1));
        }
        printf("GETMUTIPLEPARAM %d %d\n", first, count);
    } else {
        printf("UNSUPPORTED %d %d\n", req->cmdSet, req->cmdId);
        reply->data[0] = 3; /* DMR_GENERAL_NOT_SUPPORT */
    }
    return req->cmdType == REQ_ACK_DATA;
}

int main(int argc, char **argv) {
    int port = argc > 1 ? atoi(argv[1]) : 19500;
    for (int i = 0; i < ISP_COUNT; i++) isp[i] = 0xFFFF;
    if (argc > 2) isp[0] = (uint16_t) atoi(argv[2]);
    setvbuf(stdout, NULL, _IOLBF, 0);

    int sock = socket(AF_INET, SOCK_DGRAM, 0);
    struct sockaddr_in addr = {.sin_family = AF_INET, .sin_port = htons(port)};
    addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    if (sock < 0 || bind(sock, (struct sockaddr *) &addr, sizeof addr) != 0) {
        perror("mcu: bind");
        return 1;
    }
    printf("MCU listening on 127.0.0.1:%d\n", port);

    static uint8_t in[65536], out[PF_MAX_FRAME];
    static pf_frame req, reply;
    for (;;) {
        struct sockaddr_in from;
        socklen_t fromLength = sizeof from;
        int n = (int) recvfrom(sock, in, sizeof in, 0, (struct sockaddr *) &from, &fromLength);
        if (n < 0) continue;
        for (int pos = 0; pos < n;) {
            int used = pf_decode(in + pos, n - pos, &req);
            if (used == 0) {
                pos++;
                continue;
            }
            pos += used;
            if (req.isResponse || req.receiverType > 1) continue;
            if (!handle(&req, &reply)) continue;
            reply.senderType = req.receiverType;
            reply.senderSeq = req.receiverSeq;
            reply.receiverType = req.senderType;
            reply.receiverSeq = req.senderSeq;
            reply.cmdSet = req.cmdSet;
            reply.cmdId = req.cmdId;
            reply.seq = req.seq;
            reply.encryptionType = 0;
            reply.cmdType = 0;
            reply.isResponse = 1;
            sendto(sock, out, pf_encode(&reply, out), 0, (struct sockaddr *) &from, fromLength);
        }
    }
}
