/* Stand-in for the native SoftEther tunnel client (outside code, not served here): a plain TCP
 * client of the stand-in server in stubs/server. It parses the config, connects, authenticates,
 * takes the lease and relays frames between the TUN fd and the socket with keepalives. */
#include "softether.h"

#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <stdio.h>
#include <poll.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define MAX_FRAME 65536

struct se_session {
    char address[256], hub[256], username[256], password[256];
    int port, connect_timeout_ms, read_timeout_ms, keepalive_ms;
    int sock, tun_fd, wake[2];
    volatile int state, stop;
    uint32_t ip, mask, gateway, dns[2];
    int64_t bytes_sent, bytes_recv, pkts_sent, pkts_recv, connect_time_ms;
    int32_t reconnects;
    se_protect_fn protect;
    void *protect_ctx;
    pthread_mutex_t lock;
};

/* ── Config: the top-level keys of a flat JSON object ── */

static const char *json_find(const char *json, const char *key) {
    size_t n = strlen(key);
    for (const char *p = json; (p = strchr(p, '"')) != NULL;) {
        const char *end = p + 1;
        while (*end && *end != '"') end += (*end == '\\' && end[1]) ? 2 : 1;
        if (!*end) return NULL;
        const char *after = end + 1;
        while (*after == ' ') after++;
        if (*after == ':' && (size_t)(end - p - 1) == n && strncmp(p + 1, key, n) == 0) {
            after++;
            while (*after == ' ') after++;
            return after;
        }
        p = end + 1;
    }
    return NULL;
}

/* Copies a JSON string value; a missing key or null gives "". Returns 0 for a non-string. */
static int json_string(const char *json, const char *key, char *out, size_t cap) {
    const char *v = json_find(json, key);
    out[0] = 0;
    if (v == NULL || strncmp(v, "null", 4) == 0) return 1;
    if (*v != '"') return 0;
    size_t i = 0;
    for (v++; *v && *v != '"' && i + 1 < cap; v++) {
        char c = *v;
        if (c == '\\' && v[1]) {
            c = *++v;
            if (c == 'n') c = '\n'; else if (c == 'r') c = '\r'; else if (c == 't') c = '\t';
        }
        out[i++] = c;
    }
    out[i] = 0;
    return 1;
}

static long json_long(const char *json, const char *key, long def) {
    const char *v = json_find(json, key);
    if (v == NULL || (*v != '-' && (*v < '0' || *v > '9'))) return def;
    return strtol(v, NULL, 10);
}

se_session *se_create(const char *config) {
    if (config == NULL || config[0] != '{') return NULL;
    se_session *s = calloc(1, sizeof *s);
    if (s == NULL) return NULL;
    if (!json_string(config, "address", s->address, sizeof s->address) ||
        !json_string(config, "hub", s->hub, sizeof s->hub) ||
        !json_string(config, "username", s->username, sizeof s->username) ||
        !json_string(config, "password", s->password, sizeof s->password) ||
        s->address[0] == 0) {
        free(s);
        return NULL;
    }
    s->port = (int)json_long(config, "port", 0);
    if (s->port < 1 || s->port > 65535) { free(s); return NULL; }
    s->connect_timeout_ms = (int)json_long(config, "connectTimeoutMs", 15000);
    s->read_timeout_ms = (int)json_long(config, "readTimeoutMs", 30000);
    s->keepalive_ms = (int)json_long(config, "keepaliveIntervalMs", 10000);
    s->sock = -1;
    s->tun_fd = -1;
    if (pipe(s->wake) != 0) { free(s); return NULL; }
    pthread_mutex_init(&s->lock, NULL);
    return s;
}

void se_destroy(se_session *s) {
    if (s == NULL) return;
    if (s->sock >= 0) close(s->sock);
    close(s->wake[0]);
    close(s->wake[1]);
    pthread_mutex_destroy(&s->lock);
    free(s);
}

void se_set_protect(se_session *s, se_protect_fn fn, void *ctx) { s->protect = fn; s->protect_ctx = ctx; }

void se_set_tun_fd(se_session *s, int fd) {
    pthread_mutex_lock(&s->lock);
    s->tun_fd = fd;
    pthread_mutex_unlock(&s->lock);
    (void)!write(s->wake[1], "w", 1);
}

void se_request_stop(se_session *s) {
    s->stop = 1;
    if (s->sock >= 0) shutdown(s->sock, SHUT_RDWR);
    (void)!write(s->wake[1], "s", 1);
}

static int64_t now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    return (int64_t)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

/* ── Framing ── */

static int io_all(int fd, void *buf, size_t n, int reading) {
    unsigned char *p = buf;
    while (n > 0) {
        ssize_t r = reading ? read(fd, p, n) : send(fd, p, n, MSG_NOSIGNAL);
        if (r < 0 && errno == EINTR) continue;
        if (r <= 0) return -1;
        p += r;
        n -= (size_t)r;
    }
    return 0;
}

static int send_frame(se_session *s, int type, const void *payload, uint32_t len) {
    unsigned char head[5] = {(unsigned char)type, len >> 24, len >> 16, len >> 8, len};
    if (io_all(s->sock, head, 5, 0) || (len && io_all(s->sock, (void *)payload, len, 0))) return -1;
    return 0;
}

/* Returns the frame type, or -1 on a closed socket or a read error. */
static int recv_frame(se_session *s, unsigned char *payload, uint32_t *len) {
    unsigned char head[5];
    if (io_all(s->sock, head, 5, 1)) return -1;
    *len = (uint32_t)head[1] << 24 | (uint32_t)head[2] << 16 | (uint32_t)head[3] << 8 | head[4];
    if (*len > MAX_FRAME || (*len && io_all(s->sock, payload, *len, 1))) return -1;
    return head[0];
}

static uint32_t be32(const unsigned char *p) {
    return (uint32_t)p[0] << 24 | (uint32_t)p[1] << 16 | (uint32_t)p[2] << 8 | p[3];
}

/* ── Connect ── */

static int tcp_connect(se_session *s) {
    char port[8];
    struct addrinfo hints = {0}, *res = NULL;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(port, sizeof port, "%d", s->port);
    if (getaddrinfo(s->address, port, &hints, &res) != 0) return -1;
    int fd = socket(res->ai_family, SOCK_STREAM, 0);
    if (fd < 0) { freeaddrinfo(res); return -1; }
    s->sock = fd;
    if (s->protect) s->protect(fd, s->protect_ctx);
    fcntl(fd, F_SETFL, O_NONBLOCK);
    int rc = connect(fd, res->ai_addr, res->ai_addrlen);
    freeaddrinfo(res);
    if (rc != 0 && errno == EINPROGRESS) {
        struct pollfd p = {fd, POLLOUT, 0};
        int err = 0;
        socklen_t el = sizeof err;
        rc = (poll(&p, 1, s->connect_timeout_ms) == 1 &&
              getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &el) == 0 && err == 0) ? 0 : -1;
    }
    fcntl(fd, F_SETFL, 0);
    struct timeval tv = {s->read_timeout_ms / 1000, (s->read_timeout_ms % 1000) * 1000};
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    return rc;
}

int se_connect(se_session *s) {
    unsigned char buf[MAX_FRAME];
    uint32_t len;
    s->state = 1;
    if (tcp_connect(s) != 0) return s->stop ? SE_ERR_STOPPED : SE_ERR_UNREACHABLE;

    s->state = 2;
    if (send_frame(s, F_HELLO, "hello", 5) || recv_frame(s, buf, &len) != F_HELLO)
        return s->stop ? SE_ERR_STOPPED : SE_ERR_PROTOCOL;

    s->state = 3;
    size_t hl = strlen(s->hub), ul = strlen(s->username), pl = strlen(s->password);
    memcpy(buf, s->hub, hl + 1);
    memcpy(buf + hl + 1, s->username, ul + 1);
    memcpy(buf + hl + ul + 2, s->password, pl);
    if (send_frame(s, F_AUTH, buf, (uint32_t)(hl + ul + pl + 2))) return SE_ERR_PROTOCOL;
    int type = recv_frame(s, buf, &len);
    if (type == F_AUTH_FAIL) return len > 0 && buf[0] == SE_ERR_HUB ? SE_ERR_HUB : SE_ERR_AUTH;
    if (type != F_AUTH_OK) return s->stop ? SE_ERR_STOPPED : SE_ERR_PROTOCOL;

    s->state = 4;
    if (send_frame(s, F_LEASE_REQ, NULL, 0) || recv_frame(s, buf, &len) != F_LEASE || len < 20)
        return s->stop ? SE_ERR_STOPPED : SE_ERR_PROTOCOL;

    s->state = 5;
    s->ip = be32(buf);
    s->mask = be32(buf + 4);
    s->gateway = be32(buf + 8);
    s->dns[0] = be32(buf + 12);
    s->dns[1] = be32(buf + 16);

    s->connect_time_ms = now_ms();
    s->state = 6;
    return 0;
}

/* ── Data loop ── */

static void count(se_session *s, int sent, uint32_t len) {
    pthread_mutex_lock(&s->lock);
    if (sent) { s->pkts_sent++; s->bytes_sent += len + 5; }
    else { s->pkts_recv++; s->bytes_recv += len + 5; }
    pthread_mutex_unlock(&s->lock);
}

int se_run_data_loop(se_session *s) {
    unsigned char buf[MAX_FRAME];
    uint32_t len;
    int tun_eof_fd = -1; /* a TUN fd that reached end of file is not polled again */
    int64_t next_keepalive = now_ms() + s->keepalive_ms;
    while (!s->stop) {
        pthread_mutex_lock(&s->lock);
        int tun = s->tun_fd;
        pthread_mutex_unlock(&s->lock);
        struct pollfd p[3] = {{s->sock, POLLIN, 0}, {s->wake[0], POLLIN, 0},
                              {tun == tun_eof_fd ? -1 : tun, POLLIN, 0}};
        int64_t wait = next_keepalive - now_ms();
        if (poll(p, 3, wait < 0 ? 0 : (int)wait) < 0 && errno != EINTR) break;
        if (p[1].revents & POLLIN) (void)!read(s->wake[0], buf, sizeof buf);
        if (p[0].revents & (POLLIN | POLLHUP | POLLERR)) {
            int type = recv_frame(s, buf, &len);
            if (type < 0) break;
            count(s, 0, len);
            if (type == F_DATA && tun >= 0) (void)!write(tun, buf, len);
        }
        if (p[2].revents & POLLIN) {
            ssize_t n = read(tun, buf, sizeof buf);
            if (n == 0) tun_eof_fd = tun;
            if (n > 0) {
                if (send_frame(s, F_DATA, buf, (uint32_t)n)) break;
                count(s, 1, (uint32_t)n);
            }
        }
        if (now_ms() >= next_keepalive) {
            if (send_frame(s, F_KEEPALIVE, NULL, 0)) break;
            count(s, 1, 0);
            next_keepalive = now_ms() + s->keepalive_ms;
        }
    }
    s->state = 0;
    return 0;
}

/* ── Queries ── */

int se_get_state(se_session *s) { return s->state; }
uint32_t se_get_ip(se_session *s) { return s->ip; }
uint32_t se_get_mask(se_session *s) { return s->mask; }
uint32_t se_get_gateway(se_session *s) { return s->gateway; }
uint32_t se_get_dns(se_session *s, int which) { return s->dns[which]; }

static void put_le(unsigned char *out, uint64_t v, int n) {
    for (int i = 0; i < n; i++) out[i] = (unsigned char)(v >> (8 * i));
}

void se_get_stats(se_session *s, unsigned char out[SE_STATS_SIZE]) {
    pthread_mutex_lock(&s->lock);
    put_le(out, (uint64_t)s->bytes_sent, 8);
    put_le(out + 8, (uint64_t)s->bytes_recv, 8);
    put_le(out + 16, (uint64_t)s->pkts_sent, 8);
    put_le(out + 24, (uint64_t)s->pkts_recv, 8);
    put_le(out + 32, (uint64_t)s->connect_time_ms, 8);
    put_le(out + 40, (uint32_t)s->reconnects, 4);
    pthread_mutex_unlock(&s->lock);
}
