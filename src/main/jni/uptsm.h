/*
 * Shared parts of the JNI library uptsmservice: the message builder and the JNI names of
 * com.unionpay.tsm.utils.UPTsmMessageFactory.
 */
#ifndef UPTSM_H
#define UPTSM_H

#include <jni.h>
#include "com_unionpay_tsm_utils_UPTsmMessageFactory.h"

#define FN(name) Java_com_unionpay_tsm_utils_UPTsmMessageFactory_##name

/*
 * Builds a JSON object from the arguments that follow spec. spec lists the keys in order,
 * separated by spaces; a key marked '#' takes a jint, '[' a jobjectArray of strings, any other
 * a jstring. A null string or array is written as null.
 */
jstring build_message(JNIEnv *env, const char *spec, ...);

#endif
