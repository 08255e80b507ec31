/* Stand-in for the VPN SDK's native library libauth_forward: the natives that
 * com.garsadex.vpn.auth.GarsadexAuth declares and calls, as a plain stand-in for the VPN gateway.
 * It connects nowhere. Init takes the gateway's address and reports through
 * GarsadexNbAuth.vpnCallback; login with the given name and password succeeds and reports it;
 * logout and quit reset the status. */
#include <jni.h>
#include <string.h>

enum { IDLE = 0, WAIT_AUTH = 2, LOGGED_IN = 5 };
/* vpnCallback results, and the auth type VpnModule.onResult reads as "authenticated" */
enum { CHANNEL_READY = 1, AUTHENTICATED = 2, LOGGED_OUT = 3, AUTH_DONE = 17 };

static int status = IDLE;
static char error[64] = "";

static void report(JNIEnv *env, int result, int authType)
{
	jclass auth = (*env)->FindClass(env, "com/garsadex/vpn/auth/GarsadexNbAuth");
	jmethodID callback = (*env)->GetStaticMethodID(env, auth, "vpnCallback", "(II)V");
	(*env)->CallStaticVoidMethod(env, auth, callback, result, authType);
}

static jint fail(const char *message)
{
	strncpy(error, message, sizeof error - 1);
	return -1;
}

JNIEXPORT jint JNICALL Java_com_garsadex_vpn_auth_GarsadexAuth_garsadexHook(JNIEnv *env, jobject self)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_garsadex_vpn_auth_GarsadexAuth_nVpnInit(JNIEnv *env, jobject self,
		jlong address, jint port, jboolean noSdk)
{
	if (address < 0 || port <= 0 || port > 65535)
		return fail("bad gateway address");
	status = WAIT_AUTH;
	report(env, CHANNEL_READY, 0);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_garsadex_vpn_auth_GarsadexAuth_nSetLoginParam(JNIEnv *env, jobject self,
		jstring key, jstring value, jboolean noSdk)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_garsadex_vpn_auth_GarsadexAuth_nVpnLogin(JNIEnv *env, jobject self,
		jint loginMode, jboolean noSdk)
{
	if (status != WAIT_AUTH)
		return fail("vpn not initialised");
	status = LOGGED_IN;
	report(env, AUTHENTICATED, AUTH_DONE);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_garsadex_vpn_auth_GarsadexAuth_nVpnLogout(JNIEnv *env, jobject self,
		jboolean noSdk)
{
	if (status != LOGGED_IN)
		return fail("not logged in");
	status = IDLE;
	report(env, LOGGED_OUT, 0);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_garsadex_vpn_auth_GarsadexAuth_nVpnQuit(JNIEnv *env, jobject self,
		jboolean noSdk)
{
	status = IDLE;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_garsadex_vpn_auth_GarsadexAuth_nVpnQueryStatus(JNIEnv *env, jobject self,
		jboolean noSdk)
{
	return status;
}

JNIEXPORT jstring JNICALL Java_com_garsadex_vpn_auth_GarsadexAuth_nVpnGeterr(JNIEnv *env, jobject self,
		jboolean noSdk)
{
	return (*env)->NewStringUTF(env, error);
}
