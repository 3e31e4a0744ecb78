/*
 * Stand-in for libwhiteboard_test_jni, the vendor algorithm behind
 * com.oppo.engineermode.camera.utils.CameraWhiteBoardTestJni that judges a picture of a lit white
 * board. The picture file is either a baseline JPEG (its 8x8 block brightness is taken from the
 * luminance DC coefficients) or width x height 8-bit luminance samples (8x8 cell averages). The
 * verdict is 1 (pass) when the picture is bright (mean at least 100) and even (no block darker
 * than 70% of the mean: no stain, shadow or dark corner), 0 otherwise; -1 when the file is
 * missing, unreadable or empty; -2 when its image cannot be read (too short, or not baseline).
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    int maxcode[18], valptr[17], mincode[17];
    uint8_t vals[256];
} Huff;

typedef struct {
    const uint8_t *p, *end;
    uint32_t bits;
    int nbits;
} Bits;

static int get_bit(Bits *b) {
    if (b->nbits == 0) {
        if (b->p >= b->end) {
            return -1;
        }
        uint8_t c = *b->p++;
        if (c == 0xff) {
            if (b->p < b->end && *b->p == 0) {
                b->p++;
            } else {
                return -1; /* a marker inside the scan data */
            }
        }
        b->bits = c;
        b->nbits = 8;
    }
    b->nbits--;
    return (b->bits >> b->nbits) & 1;
}

static int get_bits(Bits *b, int n, int *out) {
    int v = 0;
    for (int i = 0; i < n; i++) {
        int bit = get_bit(b);
        if (bit < 0) {
            return -1;
        }
        v = (v << 1) | bit;
    }
    *out = v;
    return 0;
}

static int decode(Bits *b, const Huff *h) {
    int code = 0;
    for (int len = 1; len <= 16; len++) {
        int bit = get_bit(b);
        if (bit < 0) {
            return -1;
        }
        code = (code << 1) | bit;
        if (code <= h->maxcode[len]) {
            return h->vals[h->valptr[len] + code - h->mincode[len]];
        }
    }
    return -1;
}

static int extend(int v, int s) {
    return (s > 0 && v < (1 << (s - 1))) ? v - (1 << s) + 1 : v;
}

/* Fills means (malloc'd, *bw x *bh) with the 8x8 block brightness of the JPEG's first component. */
static int jpeg_block_means(const uint8_t *d, size_t n, double **means, int *bw, int *bh) {
    Huff huff[2][4];
    int q0[4] = {1, 1, 1, 1}, width = 0, height = 0, ncomp = 0, restart = 0, hmax = 1, vmax = 1;
    int cid[4], hs[4], vs[4], tq[4];
    memset(huff, 0, sizeof(huff));
    size_t i = 2;
    while (i + 4 <= n) {
        if (d[i] != 0xff) {
            return -2;
        }
        int m = d[i + 1];
        if (m == 0xff) {
            i++;
            continue;
        }
        size_t len = (d[i + 2] << 8) | d[i + 3];
        const uint8_t *s = d + i + 4;
        if (len < 2 || i + 2 + len > n) {
            return -2;
        }
        size_t slen = len - 2;
        if (m == 0xdb) { /* quantisation tables: keep each one's DC step */
            for (size_t k = 0; k < slen;) {
                int pq = s[k] >> 4, id = s[k] & 3;
                if (k + 1 + (pq ? 128 : 64) > slen) {
                    return -2;
                }
                q0[id] = pq ? (s[k + 1] << 8) | s[k + 2] : s[k + 1];
                k += 1 + (pq ? 128 : 64);
            }
        } else if (m == 0xc0 || m == 0xc1) {
            if (slen < 6 || slen < 6 + 3 * (size_t) s[5]) {
                return -2;
            }
            height = (s[1] << 8) | s[2];
            width = (s[3] << 8) | s[4];
            ncomp = s[5] > 4 ? 4 : s[5];
            for (int c = 0; c < ncomp; c++) {
                cid[c] = s[6 + c * 3];
                hs[c] = s[7 + c * 3] >> 4;
                vs[c] = s[7 + c * 3] & 15;
                tq[c] = s[8 + c * 3] & 3;
                if (hs[c] > hmax) hmax = hs[c];
                if (vs[c] > vmax) vmax = vs[c];
            }
        } else if (m >= 0xc2 && m <= 0xcf && m != 0xc4 && m != 0xc8 && m != 0xcc) {
            return -2; /* progressive, lossless or arithmetic coding */
        } else if (m == 0xc4) { /* Huffman tables */
            for (size_t k = 0; k + 17 <= slen;) {
                Huff *h = &huff[(s[k] >> 4) & 1][s[k] & 3];
                int total = 0, code = 0;
                for (int l = 1; l <= 16; l++) {
                    int cnt = s[k + l];
                    h->valptr[l] = total;
                    h->mincode[l] = code;
                    code += cnt;
                    total += cnt;
                    h->maxcode[l] = cnt ? code - 1 : -1;
                    code <<= 1;
                }
                if (total > 256 || k + 17 + total > slen) {
                    return -2;
                }
                memcpy(h->vals, s + k + 17, total);
                k += 17 + total;
            }
        } else if (m == 0xdd) {
            restart = (s[0] << 8) | s[1];
        } else if (m == 0xda) {
            if (ncomp == 0 || width == 0 || height == 0) {
                return -2;
            }
            int ns = s[0], sc[4], td[4], ta[4];
            if (ns < 1 || ns > 4 || slen < 1 + 2 * (size_t) ns) {
                return -2;
            }
            for (int k = 0; k < ns && k < 4; k++) {
                sc[k] = -1;
                for (int c = 0; c < ncomp; c++) {
                    if (cid[c] == s[1 + k * 2]) sc[k] = c;
                }
                if (sc[k] < 0) {
                    return -2;
                }
                td[k] = s[2 + k * 2] >> 4 & 3;
                ta[k] = s[2 + k * 2] & 3;
            }
            if (sc[0] != 0) {
                return -2;
            }
            int single = ns == 1;
            int h0 = single ? 1 : hs[0], v0 = single ? 1 : vs[0];
            int mcux, mcuy;
            if (single) {
                mcux = (width * hs[0] / hmax + 7) / 8;
                mcuy = (height * vs[0] / vmax + 7) / 8;
            } else {
                mcux = (width + 8 * hmax - 1) / (8 * hmax);
                mcuy = (height + 8 * vmax - 1) / (8 * vmax);
            }
            *bw = (width * hs[0] / hmax + 7) / 8;
            *bh = (height * vs[0] / vmax + 7) / 8;
            *means = calloc((size_t) *bw * *bh, sizeof(double));
            if (*means == NULL) {
                return -2;
            }
            Bits b = {s + slen, d + n, 0, 0};
            int pred[4] = {0, 0, 0, 0}, left = restart;
            for (int my = 0; my < mcuy; my++) {
                for (int mx = 0; mx < mcux; mx++) {
                    if (restart && left-- == 0) { /* skip the RSTn marker, reset predictions */
                        b.nbits = 0;
                        if (b.p + 2 > b.end || b.p[0] != 0xff) {
                            return -2;
                        }
                        b.p += 2;
                        memset(pred, 0, sizeof(pred));
                        left = restart - 1;
                    }
                    for (int k = 0; k < ns; k++) {
                        int c = sc[k], nh = single ? 1 : hs[c], nv = single ? 1 : vs[c];
                        for (int v = 0; v < nv; v++) {
                            for (int h = 0; h < nh; h++) {
                                int t = decode(&b, &huff[0][td[k]]), val;
                                if (t < 0 || t > 16 || get_bits(&b, t, &val) < 0) {
                                    return -2;
                                }
                                pred[k] += extend(val, t);
                                for (int idx = 1; idx < 64;) { /* skip the AC coefficients */
                                    int rs = decode(&b, &huff[1][ta[k]]);
                                    if (rs < 0) {
                                        return -2;
                                    }
                                    if ((rs & 15) == 0) {
                                        if (rs != 0xf0) break;
                                        idx += 16;
                                        continue;
                                    }
                                    idx += (rs >> 4) + 1;
                                    if (get_bits(&b, rs & 15, &val) < 0) {
                                        return -2;
                                    }
                                }
                                int x = mx * h0 + h, y = my * v0 + v;
                                if (c == 0 && x < *bw && y < *bh) {
                                    double mean = pred[k] * q0[tq[0]] / 8.0 + 128.0;
                                    (*means)[y * *bw + x] = mean < 0 ? 0 : mean > 255 ? 255 : mean;
                                }
                            }
                        }
                    }
                }
            }
            return 0;
        } else if (m == 0xd9) {
            break;
        }
        i += 2 + len;
    }
    return -2;
}

/* Fills means with the 8x8 cell averages of width x height luminance bytes. */
static int raw_block_means(const uint8_t *d, size_t n, int w, int h, double **means, int *bw, int *bh) {
    if (w <= 0 || h <= 0 || n < (size_t) w * h) {
        return -2;
    }
    *bw = (w + 7) / 8;
    *bh = (h + 7) / 8;
    double *sum = calloc((size_t) *bw * *bh, sizeof(double));
    int *cnt = calloc((size_t) *bw * *bh, sizeof(int));
    if (sum == NULL || cnt == NULL) {
        free(sum);
        free(cnt);
        return -2;
    }
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            int cell = (y / 8) * *bw + x / 8;
            sum[cell] += d[(size_t) y * w + x];
            cnt[cell]++;
        }
    }
    for (int k = 0; k < *bw * *bh; k++) {
        sum[k] /= cnt[k];
    }
    free(cnt);
    *means = sum;
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_oppo_engineermode_camera_utils_CameraWhiteBoardTestJni_doWhiteBoardTest(JNIEnv *env,
        jclass clazz, jstring path, jint width, jint height) {
    if (path == NULL) {
        return -1;
    }
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "rb");
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (f == NULL) {
        return -1;
    }
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    fseek(f, 0, SEEK_SET);
    uint8_t *data = size > 0 ? malloc(size) : NULL;
    if (data == NULL || fread(data, 1, size, f) != (size_t) size) {
        fclose(f);
        free(data);
        return -1;
    }
    fclose(f);
    double *means = NULL;
    int bw = 0, bh = 0, ret;
    if (size > 3 && data[0] == 0xff && data[1] == 0xd8) {
        ret = jpeg_block_means(data, size, &means, &bw, &bh);
    } else {
        ret = raw_block_means(data, size, width, height, &means, &bw, &bh);
    }
    free(data);
    if (ret != 0 || bw * bh == 0) {
        free(means);
        return -2;
    }
    double total = 0, darkest = 255;
    for (int k = 0; k < bw * bh; k++) {
        total += means[k];
        if (means[k] < darkest) darkest = means[k];
    }
    free(means);
    double mean = total / (bw * bh);
    return (mean >= 100 && darkest >= 0.7 * mean) ? 1 : 0;
}
