/*
 * The protocol's wire frame, shared by libdeepsdk and the MCU stand-in:
 *   0      start byte 0xAA
 *   1-2    data length, low byte first
 *   3-8    sender type, sender seq, receiver type, receiver seq, cmdSet, cmdId
 *   9-10   seq, low byte first
 *   11-13  encryption type, cmd type, isResponse (0 or 1)
 *   14..   data
 *   last 2 CRC-16/CCITT of every byte before it, low byte first
 */
#ifndef DEEPSDK_PROTOFRAME_H
#define DEEPSDK_PROTOFRAME_H

#include <stdint.h>

#define PF_START 0xAA
#define PF_HEADER 14
#define PF_MAX_DATA 2048
#define PF_MAX_FRAME (PF_HEADER + PF_MAX_DATA + 2)

typedef struct {
    uint8_t senderType, senderSeq, receiverType, receiverSeq, cmdSet, cmdId;
    int16_t seq;
    uint8_t encryptionType, cmdType, isResponse;
    uint16_t length;
    uint8_t data[PF_MAX_DATA];
} pf_frame;

static inline uint16_t pf_crc(const uint8_t *bytes, int length) {
    uint16_t crc = 0xFFFF;
    for (int i = 0; i < length; i++) {
        crc ^= (uint16_t) (bytes[i] << 8);
        for (int bit = 0; bit < 8; bit++) {
            crc = (crc & 0x8000) ? (uint16_t) ((crc << 1) ^ 0x1021) : (uint16_t) (crc << 1);
        }
    }
    return crc;
}

/* Writes the frame into out (PF_MAX_FRAME bytes); returns its length. */
static inline int pf_encode(const pf_frame *f, uint8_t *out) {
    uint8_t header[PF_HEADER] = {PF_START, f->length & 0xFF, f->length >> 8,
                                 f->senderType, f->senderSeq, f->receiverType, f->receiverSeq, f->cmdSet, f->cmdId,
                                 (uint16_t) f->seq & 0xFF, (uint16_t) f->seq >> 8,
                                 f->encryptionType, f->cmdType, f->isResponse ? 1 : 0};
    int n = 0;
    for (int i = 0; i < PF_HEADER; i++) out[n++] = header[i];
    for (int i = 0; i < f->length; i++) out[n++] = f->data[i];
    uint16_t crc = pf_crc(out, n);
    out[n++] = crc & 0xFF;
    out[n++] = crc >> 8;
    return n;
}

/*
 * Reads a whole frame at the start of in; returns the bytes it takes, or 0 when no whole,
 * undamaged frame starts there.
 */
static inline int pf_decode(const uint8_t *in, int available, pf_frame *f) {
    if (available < PF_HEADER + 2 || in[0] != PF_START) return 0;
    int length = in[1] | (in[2] << 8);
    int total = PF_HEADER + length + 2;
    if (length > PF_MAX_DATA || total > available) return 0;
    if (pf_crc(in, total - 2) != (in[total - 2] | (in[total - 1] << 8))) return 0;
    f->senderType = in[3];
    f->senderSeq = in[4];
    f->receiverType = in[5];
    f->receiverSeq = in[6];
    f->cmdSet = in[7];
    f->cmdId = in[8];
    f->seq = (int16_t) (in[9] | (in[10] << 8));
    f->encryptionType = in[11];
    f->cmdType = in[12];
    f->isResponse = in[13];
    f->length = (uint16_t) length;
    for (int i = 0; i < length; i++) f->data[i] = in[PF_HEADER + i];
    return total;
}

#endif
