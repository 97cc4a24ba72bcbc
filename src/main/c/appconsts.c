/* libappconsts: the native side of AppConsts. The licence key is given to the build from outside
 * the repository (-Dapp.license.key=...); with none it is the empty string. */
#include <jni.h>

#ifndef APP_LICENSE_KEY
#define APP_LICENSE_KEY
#endif

#define STRINGIFY(x) #x
#define TO_STRING(x) STRINGIFY(x)

JNIEXPORT jstring JNICALL Java_jp_valdefen_enslingshot_AppConsts_getAppLicenseKey(JNIEnv *env, jclass cls) {
  return (*env)->NewStringUTF(env, TO_STRING(APP_LICENSE_KEY));
}
