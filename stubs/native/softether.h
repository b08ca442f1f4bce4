/* Stand-in for the native SoftEther tunnel client (outside code, not served here): a plain client
 * of the stand-in server in stubs/server. Frames on the wire: type (1 byte), length (4 bytes,
 * big-endian), payload. */
#ifndef SOFTETHER_STANDIN_H
#define SOFTETHER_STANDIN_H

#include <stdint.h>

enum { F_HELLO = 1, F_AUTH = 2, F_AUTH_OK = 3, F_AUTH_FAIL = 4, F_LEASE_REQ = 5, F_LEASE = 6,
       F_DATA = 7, F_KEEPALIVE = 8 };

/* nativeConnect's results besides 0. */
enum { SE_ERR_UNREACHABLE = 1, SE_ERR_PROTOCOL = 2, SE_ERR_HUB = 3, SE_ERR_AUTH = 4, SE_ERR_STOPPED = 5 };

#define SE_STATS_SIZE 44

typedef struct se_session se_session;
typedef void (*se_protect_fn)(int fd, void *ctx);

se_session *se_create(const char *config_json);
void se_destroy(se_session *s);
void se_set_protect(se_session *s, se_protect_fn fn, void *ctx);
void se_set_tun_fd(se_session *s, int fd);
int se_connect(se_session *s);
int se_run_data_loop(se_session *s);
void se_request_stop(se_session *s);
int se_get_state(se_session *s);
uint32_t se_get_ip(se_session *s);
uint32_t se_get_mask(se_session *s);
uint32_t se_get_gateway(se_session *s);
uint32_t se_get_dns(se_session *s, int which);
void se_get_stats(se_session *s, unsigned char out[SE_STATS_SIZE]);

#endif
