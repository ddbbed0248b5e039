/*
 * Stand-in for the app's native ffmpeg library (libffmpeg.so). The Android build of ffmpeg is
 * not available on the JVM, so this library hands the work to the system's ffmpeg program
 * (/usr/bin/ffmpeg): each command runs as a child process, and its stderr is read to find the
 * input duration and the output time, from which the progress lines are written.
 *
 * C API (used by ffmpeg_interface.c, which holds the JNI glue):
 *
 *   int  ffmpeg_run(int argc, char **argv);
 *        Runs one command; argv[0] is the program name ("ffmpeg"). Blocks until it ends.
 *        Returns 0 when the program exited with status 0, FFMPEG_CANCELLED (-2) when
 *        ffmpeg_cancel was called while it ran, -1 when it could not be started, otherwise the
 *        exit status (1..255) or 128 + the signal number that ended it. Calls from several
 *        threads run one after another. On a failure (not a cancel) the last stderr lines are
 *        written to fd 2, each prefixed with "ffmpeg: ".
 *   int  ffmpeg_pause(void);   SIGSTOP the running program.
 *   int  ffmpeg_cont(void);    SIGCONT the running program.
 *   int  ffmpeg_cancel(void);  SIGCONT then SIGTERM the running program (SIGKILL if it is still
 *                              there 10 s later); the running ffmpeg_run returns FFMPEG_CANCELLED.
 *        Each returns 1 when a program was running (and was signalled), 0 otherwise.
 *   void ffmpeg_progress_open(const char *path);
 *        Sets the file that progress lines are appended to (may come before or while a command
 *        runs). Each line reads "progress : <percent> : out_time=<HH:MM:SS.xx>\n", where percent
 *        is the output time as a percentage of the first input's duration (it may exceed 100).
 *        Nothing is written while no duration is known.
 *   void ffmpeg_progress_close(void);
 *        Stops writing progress (clears the path).
 */
#define _GNU_SOURCE
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <signal.h>
#include <spawn.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/types.h>
#include <sys/wait.h>
#include <time.h>
#include <unistd.h>

#define FFMPEG_CANCELLED (-2)

#define TAIL_LINES 15
#define LINE_MAX_LEN 1024
#define KILL_AFTER_SECONDS 10

extern char **environ;

/* Serialises ffmpeg_run: only one command runs at a time. */
static pthread_mutex_t g_run_lock = PTHREAD_MUTEX_INITIALIZER;

/* Protects everything below. */
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static pid_t g_pid = 0;            /* running child, 0 when none (never a reaped pid) */
static int g_cancelled = 0;        /* cancel was called for g_pid */
static struct timespec g_cancel_time;
static char *g_progress_path = NULL;
static unsigned long g_progress_gen = 0; /* bumped whenever the path is set */

/* ---------------------------------------------------------------- progress file */

void ffmpeg_progress_open(const char *path)
{
    char *copy = path ? strdup(path) : NULL;
    pthread_mutex_lock(&g_lock);
    free(g_progress_path);
    g_progress_path = copy;
    g_progress_gen++;
    pthread_mutex_unlock(&g_lock);
}

void ffmpeg_progress_close(void)
{
    pthread_mutex_lock(&g_lock);
    free(g_progress_path);
    g_progress_path = NULL;
    pthread_mutex_unlock(&g_lock);
}

/* Copies the current path (or NULL) and its generation. */
static char *current_progress_path(unsigned long *gen)
{
    char *copy = NULL;
    pthread_mutex_lock(&g_lock);
    if (g_progress_path)
        copy = strdup(g_progress_path);
    *gen = g_progress_gen;
    pthread_mutex_unlock(&g_lock);
    return copy;
}

/* Appends one whole line with a single write. Returns 0 when written. */
static int append_line(const char *path, const char *line)
{
    int fd = open(path, O_WRONLY | O_APPEND | O_CREAT | O_CLOEXEC, 0644);
    if (fd < 0)
        return -1;
    size_t len = strlen(line);
    ssize_t n;
    do {
        n = write(fd, line, len);
    } while (n < 0 && errno == EINTR);
    close(fd);
    return n == (ssize_t)len ? 0 : -1;
}

/* ---------------------------------------------------------------- parsing (locale-free) */

/* Parses "[H]H:MM:SS[.frac]" at s into hundredths of a second. Returns -1 if not a time. */
static long long parse_clock(const char *s)
{
    long long part[3] = {0, 0, 0};
    for (int i = 0; i < 3; i++) {
        if (*s < '0' || *s > '9')
            return -1;
        while (*s >= '0' && *s <= '9')
            part[i] = part[i] * 10 + (*s++ - '0');
        if (i < 2) {
            if (*s != ':')
                return -1;
            s++;
        }
    }
    long long cs = ((part[0] * 60 + part[1]) * 60 + part[2]) * 100;
    if (*s == '.') {
        s++;
        int digits = 0;
        long long frac = 0;
        while (*s >= '0' && *s <= '9') {
            if (digits < 2) {
                frac = frac * 10 + (*s - '0');
                digits++;
            }
            s++;
        }
        if (digits == 1)
            frac *= 10;
        cs += frac;
    }
    return cs;
}

/* A stats line looks like "frame=  125 fps=... time=00:00:04.96 bitrate=... speed=..." or
 * "size=  256kB time=00:00:05.00 bitrate=...". Returns a pointer to the value after "time=". */
static const char *find_stats_time(const char *line)
{
    if (!strstr(line, "bitrate=") && !strstr(line, "speed="))
        return NULL;
    const char *p = line;
    while ((p = strstr(p, "time=")) != NULL) {
        if (p == line || p[-1] == ' ')
            return p + 5;
        p += 5;
    }
    return NULL;
}

/* ---------------------------------------------------------------- stderr reader state */

struct reader {
    long long duration_cs;      /* first input's duration, -1 unknown */
    int duration_seen;          /* a "Duration:" line was seen (only the first counts) */
    char pending[160];          /* last progress line built */
    int have_pending;
    unsigned long written_gen;  /* path generation the pending line was written to */
    int written;                /* pending line was written to written_gen's path */

    char line[LINE_MAX_LEN];    /* line being assembled */
    size_t line_len;

    char (*tail)[LINE_MAX_LEN]; /* ring of the last lines, for failure reports */
    int tail_next, tail_count;
    int tail_last_is_stats;
};

static void write_pending(struct reader *r)
{
    if (!r->have_pending)
        return;
    unsigned long gen;
    char *path = current_progress_path(&gen);
    if (path) {
        if (!(r->written && r->written_gen == gen)) {
            if (append_line(path, r->pending) == 0) {
                r->written = 1;
                r->written_gen = gen;
            }
        }
        free(path);
    }
}

static void remember_line(struct reader *r, const char *line, int stats)
{
    /* A run of stats lines keeps only its newest, so errors are not pushed out. */
    int slot;
    if (stats && r->tail_last_is_stats && r->tail_count > 0) {
        slot = (r->tail_next + TAIL_LINES - 1) % TAIL_LINES;
    } else {
        slot = r->tail_next;
        r->tail_next = (r->tail_next + 1) % TAIL_LINES;
        if (r->tail_count < TAIL_LINES)
            r->tail_count++;
    }
    snprintf(r->tail[slot], LINE_MAX_LEN, "%s", line);
    r->tail_last_is_stats = stats;
}

static void handle_line(struct reader *r, const char *line)
{
    if (!r->duration_seen) {
        const char *d = strstr(line, "Duration: ");
        if (d) {
            r->duration_seen = 1;
            long long cs = parse_clock(d + 10);
            if (cs > 0)
                r->duration_cs = cs;
        }
    }

    const char *t = find_stats_time(line);
    if (t && r->duration_cs > 0) {
        long long cs = parse_clock(t);
        if (cs >= 0) {
            /* percent with two decimals, formatted by hand so the locale cannot change '.' */
            long long hp = (cs * 10000 + r->duration_cs / 2) / r->duration_cs;
            char timestr[32];
            size_t n = 0;
            while (t[n] && t[n] != ' ' && n < sizeof(timestr) - 1) {
                timestr[n] = t[n];
                n++;
            }
            timestr[n] = '\0';
            snprintf(r->pending, sizeof(r->pending), "progress : %lld.%02lld : out_time=%s\n",
                     hp / 100, hp % 100, timestr);
            r->have_pending = 1;
            r->written = 0;
            write_pending(r);
        }
    }

    if (line[0])
        remember_line(r, line, t != NULL);
}

static void feed(struct reader *r, const char *buf, size_t n)
{
    for (size_t i = 0; i < n; i++) {
        char c = buf[i];
        if (c == '\r' || c == '\n') {
            r->line[r->line_len] = '\0';
            handle_line(r, r->line);
            r->line_len = 0;
        } else if (r->line_len < LINE_MAX_LEN - 1) {
            r->line[r->line_len++] = c;
        }
    }
}

static void write_all_fd2(const char *s, size_t len)
{
    while (len > 0) {
        ssize_t n = write(2, s, len);
        if (n < 0) {
            if (errno == EINTR)
                continue;
            return;
        }
        s += n;
        len -= (size_t)n;
    }
}

static void report(const char *fmt, ...) __attribute__((format(printf, 1, 2)));
static void report(const char *fmt, ...)
{
    char buf[LINE_MAX_LEN + 64];
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(buf, sizeof(buf) - 1, fmt, ap);
    va_end(ap);
    if (n < 0)
        return;
    if ((size_t)n > sizeof(buf) - 2)
        n = (int)sizeof(buf) - 2;
    buf[n++] = '\n';
    write_all_fd2(buf, (size_t)n);
}

static void report_tail(struct reader *r)
{
    int start = (r->tail_next + TAIL_LINES - r->tail_count) % TAIL_LINES;
    for (int i = 0; i < r->tail_count; i++)
        report("ffmpeg: %s", r->tail[(start + i) % TAIL_LINES]);
}

/* ---------------------------------------------------------------- signals */

static int signal_child(int sig1, int sig2, int mark_cancel)
{
    int running = 0;
    pthread_mutex_lock(&g_lock);
    if (g_pid > 0) {
        running = 1;
        if (mark_cancel) {
            g_cancelled = 1;
            clock_gettime(CLOCK_MONOTONIC, &g_cancel_time);
        }
        kill(g_pid, sig1);
        if (sig2)
            kill(g_pid, sig2);
    }
    pthread_mutex_unlock(&g_lock);
    return running;
}

int ffmpeg_pause(void)  { return signal_child(SIGSTOP, 0, 0); }
int ffmpeg_cont(void)   { return signal_child(SIGCONT, 0, 0); }
int ffmpeg_cancel(void) { return signal_child(SIGCONT, SIGTERM, 1); }

/* Sends SIGKILL if a cancel was asked for long ago and the child is still there. */
static void kill_if_cancel_stuck(void)
{
    pthread_mutex_lock(&g_lock);
    if (g_pid > 0 && g_cancelled) {
        struct timespec now;
        clock_gettime(CLOCK_MONOTONIC, &now);
        if (now.tv_sec - g_cancel_time.tv_sec >= KILL_AFTER_SECONDS)
            kill(g_pid, SIGKILL);
    }
    pthread_mutex_unlock(&g_lock);
}

/* ---------------------------------------------------------------- run */

static int spawn_child(pid_t *pid, char **argv, int err_fd, int pipe_rd)
{
    posix_spawn_file_actions_t fa;
    posix_spawnattr_t attr;
    sigset_t mask, def;
    int rc;

    posix_spawn_file_actions_init(&fa);
    posix_spawn_file_actions_addopen(&fa, 0, "/dev/null", O_RDONLY, 0);
    posix_spawn_file_actions_addopen(&fa, 1, "/dev/null", O_WRONLY, 0);
    posix_spawn_file_actions_adddup2(&fa, err_fd, 2);
    posix_spawn_file_actions_addclose(&fa, err_fd);
    posix_spawn_file_actions_addclose(&fa, pipe_rd);
#if defined(__GLIBC__) && (__GLIBC__ > 2 || (__GLIBC__ == 2 && __GLIBC_MINOR__ >= 34))
    /* Do not hand the JVM's other descriptors to the child. */
    posix_spawn_file_actions_addclosefrom_np(&fa, 3);
#endif

    /* The JVM's threads may block signals and install handlers: give the child a clean set. */
    posix_spawnattr_init(&attr);
    sigemptyset(&mask);
    sigemptyset(&def);
    sigaddset(&def, SIGPIPE);
    sigaddset(&def, SIGINT);
    sigaddset(&def, SIGTERM);
    sigaddset(&def, SIGQUIT);
    sigaddset(&def, SIGHUP);
    sigaddset(&def, SIGCHLD);
    posix_spawnattr_setsigmask(&attr, &mask);
    posix_spawnattr_setsigdefault(&attr, &def);
    posix_spawnattr_setflags(&attr, POSIX_SPAWN_SETSIGMASK | POSIX_SPAWN_SETSIGDEF);

    rc = posix_spawnp(pid, argv[0], &fa, &attr, argv, environ);
    if (rc == ENOENT && strchr(argv[0], '/') == NULL) {
        /* PATH may lack /usr/bin in some launchers. */
        char fallback[256];
        snprintf(fallback, sizeof(fallback), "/usr/bin/%s", argv[0]);
        rc = posix_spawn(pid, fallback, &fa, &attr, argv, environ);
    }

    posix_spawnattr_destroy(&attr);
    posix_spawn_file_actions_destroy(&fa);
    return rc;
}

int ffmpeg_run(int argc, char **argv)
{
    if (argc < 1 || argv == NULL || argv[0] == NULL || argv[0][0] == '\0') {
        report("ffmpeg: no command given");
        return -1;
    }

    /* argv may not be NULL-terminated: make a terminated copy of the pointers. */
    char **args = calloc((size_t)argc + 1, sizeof(char *));
    struct reader *r = calloc(1, sizeof(*r));
    char (*tail)[LINE_MAX_LEN] = calloc(TAIL_LINES, sizeof(*tail));
    if (!args || !r || !tail) {
        free(args);
        free(r);
        free(tail);
        report("ffmpeg: out of memory");
        return -1;
    }
    for (int i = 0; i < argc; i++)
        args[i] = argv[i];
    r->tail = tail;
    r->duration_cs = -1;

    int result = -1;
    int fds[2];
    pid_t pid = 0;
    int rc;
    char buf[4096];
    siginfo_t si;
    int cancelled;
    int status = 0;
    pid_t w;

    pthread_mutex_lock(&g_run_lock);

    if (pipe2(fds, O_CLOEXEC) != 0) {
        report("ffmpeg: pipe: %s", strerror(errno));
        goto out;
    }

    pthread_mutex_lock(&g_lock);
    g_cancelled = 0;
    rc = spawn_child(&pid, args, fds[1], fds[0]);
    if (rc == 0)
        g_pid = pid;
    pthread_mutex_unlock(&g_lock);
    close(fds[1]);

    if (rc != 0) {
        close(fds[0]);
        report("ffmpeg: cannot start %s: %s", args[0], strerror(rc));
        goto out;
    }

    /* Read stderr until EOF. */
    for (;;) {
        struct pollfd p = {.fd = fds[0], .events = POLLIN};
        int pr = poll(&p, 1, 500);
        if (pr < 0) {
            if (errno == EINTR)
                continue;
            break;
        }
        if (pr == 0) {
            kill_if_cancel_stuck();
            /* A path set late still gets the newest value. */
            write_pending(r);
            continue;
        }
        ssize_t n = read(fds[0], buf, sizeof(buf));
        if (n < 0) {
            if (errno == EINTR || errno == EAGAIN)
                continue;
            break;
        }
        if (n == 0)
            break;
        feed(r, buf, (size_t)n);
    }
    if (r->line_len > 0)
        feed(r, "\n", 1);
    close(fds[0]);

    /* Wait for the exit without reaping, so pause/cancel never signal a reused pid; then clear
     * the pid and reap. */
    for (;;) {
        memset(&si, 0, sizeof(si));
        if (waitid(P_PID, (id_t)pid, &si, WEXITED | WNOWAIT) == 0)
            break;
        if (errno == EINTR) {
            kill_if_cancel_stuck();
            continue;
        }
        break;
    }
    pthread_mutex_lock(&g_lock);
    g_pid = 0;
    cancelled = g_cancelled;
    g_cancelled = 0;
    pthread_mutex_unlock(&g_lock);

    do {
        w = waitpid(pid, &status, 0);
    } while (w < 0 && errno == EINTR);

    /* A path set after the last stats line still gets the final value. */
    write_pending(r);

    if (w < 0) {
        report("ffmpeg: waitpid: %s", strerror(errno));
        result = -1;
    } else if (WIFEXITED(status)) {
        result = WEXITSTATUS(status);
    } else if (WIFSIGNALED(status)) {
        result = 128 + WTERMSIG(status);
    } else {
        result = -1;
    }

    if (cancelled) {
        result = FFMPEG_CANCELLED;
    } else if (result != 0) {
        report_tail(r);
        if (w >= 0 && WIFSIGNALED(status))
            report("ffmpeg: killed by signal %d", WTERMSIG(status));
        else if (w >= 0 && WIFEXITED(status))
            report("ffmpeg: exited with status %d", WEXITSTATUS(status));
    }

out:
    pthread_mutex_unlock(&g_run_lock);
    free(args);
    free(tail);
    free(r);
    return result;
}
