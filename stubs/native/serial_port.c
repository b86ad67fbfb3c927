/*
 * STAND-IN for the device's native serial library libserial_port.so (JNI for
 * com.car.serialport.SerialPort), which these machines lack. open(path, baudrate, flags) opens
 * the path for reading and writing (O_NOCTTY | flags) and returns a java.io.FileDescriptor for it,
 * or null. A terminal (a tty or a pseudo-terminal) is put in raw mode at the given baud rate (an
 * unknown rate gives null); any other file, such as a pipe, is handed on as it is.
 * Plain POSIX termios, so it builds the same on Arm and x86.
 */
#define _DEFAULT_SOURCE /* cfmakeraw */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <termios.h>
#include <unistd.h>

static speed_t speed_of(jint baudrate) {
    switch (baudrate) {
    case 1200: return B1200;
    case 2400: return B2400;
    case 4800: return B4800;
    case 9600: return B9600;
    case 19200: return B19200;
    case 38400: return B38400;
    case 57600: return B57600;
    case 115200: return B115200;
    case 230400: return B230400;
#ifdef B460800
    case 460800: return B460800;
#endif
#ifdef B921600
    case 921600: return B921600;
#endif
    default: return (speed_t) -1;
    }
}

JNIEXPORT jobject JNICALL Java_com_car_serialport_SerialPort_open(JNIEnv *env, jclass cls, jstring path,
                                                                   jint baudrate, jint flags) {
    speed_t speed = speed_of(baudrate);
    if (speed == (speed_t) -1 || path == NULL) {
        return NULL;
    }
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    if (name == NULL) {
        return NULL;
    }
    int fd = open(name, O_RDWR | O_NOCTTY | flags);
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (fd < 0) {
        return NULL;
    }
    struct termios tio;
    if (tcgetattr(fd, &tio) == 0) {
        cfmakeraw(&tio);
        tio.c_cflag |= CLOCAL | CREAD;
        cfsetispeed(&tio, speed);
        cfsetospeed(&tio, speed);
        if (tcsetattr(fd, TCSANOW, &tio) != 0) {
            close(fd);
            return NULL;
        }
    } else if (errno != ENOTTY && errno != EINVAL) {
        close(fd);
        return NULL;
    }

    jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
    jmethodID ctor = fdClass ? (*env)->GetMethodID(env, fdClass, "<init>", "()V") : NULL;
    jfieldID fdField = ctor ? (*env)->GetFieldID(env, fdClass, "fd", "I") : NULL;
    jobject descriptor = fdField ? (*env)->NewObject(env, fdClass, ctor) : NULL;
    if (descriptor == NULL) {
        close(fd);
        return NULL;
    }
    (*env)->SetIntField(env, descriptor, fdField, fd);
    return descriptor;
}
