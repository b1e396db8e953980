/*
 * A stand-in for the YF unit's /system/bin/screencap, not the firmware's tool: on a machine
 * without the unit's screen it shows a plain one. With -p it writes a PNG of a 1280 x 800 screen
 * in one solid colour to standard output and exits 0; any other use exits 2. The build compiles it
 * into target/native/, and YfFirmware.register places it at /system/bin/screencap when that is
 * absent. The image is stored uncompressed in its zlib stream, so nothing beyond libc is needed.
 */
#include <stdint.h>
#include <stdio.h>
#include <string.h>

#define WIDTH 1280
#define HEIGHT 800
/* Each row: filter byte 0, then one bit per pixel, all palette entry 0. */
#define ROW (1 + WIDTH / 8)

static uint32_t crc_table[256];

static uint32_t crc(uint32_t c, const unsigned char *bytes, size_t length) {
    while (length--) c = crc_table[(c ^ *bytes++) & 0xff] ^ (c >> 8);
    return c;
}

static void put32(unsigned char *out, uint32_t value) {
    out[0] = value >> 24; out[1] = value >> 16; out[2] = value >> 8; out[3] = value;
}

static void chunk(const char *type, const unsigned char *data, uint32_t length) {
    unsigned char head[8], tail[4];
    put32(head, length);
    memcpy(head + 4, type, 4);
    put32(tail, crc(crc(0xffffffffu, head + 4, 4), data, length) ^ 0xffffffffu);
    fwrite(head, 1, 8, stdout);
    fwrite(data, 1, length, stdout);
    fwrite(tail, 1, 4, stdout);
}

int main(int argc, char **argv) {
    static const unsigned char signature[8] = {137, 'P', 'N', 'G', '\r', '\n', 26, '\n'};
    static const unsigned char palette[3] = {0x1f, 0x4e, 0x79};
    static unsigned char header[13], rows[HEIGHT * ROW];
    static unsigned char zlib[2 + (HEIGHT * ROW / 65535 + 1) * 5 + HEIGHT * ROW + 4];
    size_t at = 0, done = 0;
    uint32_t a = 1, b = 0;
    if (argc != 2 || strcmp(argv[1], "-p") != 0) {
        fprintf(stderr, "usage: screencap -p\n");
        return 2;
    }
    for (uint32_t n = 0; n < 256; n++) {
        uint32_t c = n;
        for (int k = 0; k < 8; k++) c = c & 1 ? 0xedb88320u ^ (c >> 1) : c >> 1;
        crc_table[n] = c;
    }
    put32(header, WIDTH);
    put32(header + 4, HEIGHT);
    header[8] = 1;  /* bit depth */
    header[9] = 3;  /* palette colour */
    zlib[at++] = 0x78;
    zlib[at++] = 0x01;
    while (done < sizeof rows) {
        size_t length = sizeof rows - done < 65535 ? sizeof rows - done : 65535;
        zlib[at++] = done + length == sizeof rows;  /* stored block, final flag */
        zlib[at++] = length & 0xff;
        zlib[at++] = length >> 8;
        zlib[at++] = ~length & 0xff;
        zlib[at++] = (~length >> 8) & 0xff;
        memcpy(zlib + at, rows + done, length);
        at += length;
        done += length;
    }
    for (size_t i = 0; i < sizeof rows; i++) {
        a = (a + rows[i]) % 65521;
        b = (b + a) % 65521;
    }
    put32(zlib + at, b << 16 | a);
    at += 4;
    fwrite(signature, 1, sizeof signature, stdout);
    chunk("IHDR", header, sizeof header);
    chunk("PLTE", palette, sizeof palette);
    chunk("IDAT", zlib, at);
    chunk("IEND", NULL, 0);
    return fflush(stdout) == 0 ? 0 : 1;
}
