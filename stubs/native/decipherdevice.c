/*
 * Stand-in for the phone and its USB connection: the native library "decipherdevice" that DeviceBattery loads,
 * which would talk to an iPhone plugged into the computer. No phone can be had here, so this one serves simulated
 * phones from the folder named by the environment variable DECIPHER_DEVICE_SIM (read on every call). Each
 * sub-folder is one connected phone, named by its UDID (matched whatever the case; names starting with '.' are
 * skipped). In a phone's folder:
 *   DeviceInfo.plist          getDeviceInfo (lockdown values)
 *   Battery.plist             getBatteryInfo (a dict holding GasGauge)
 *   domains/<domain>.plist    getDeviceInfoForDomain
 *   Apps.plist                getAppInfo (array of installed apps)
 *   IconState.plist           getAppLayout (array of home-screen pages)
 *   Icons/<bundle id>.png     getAppIcon copies it to the path given
 *   Media/                    getMediaDirectorySizes walks it, deletePath deletes under it
 * Plists are XML. A missing phone or file gives null.
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o libdecipherdevice.so decipherdevice.c
 */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <unistd.h>

#define PATHLEN 4096

/* finds the folder of the phone with this UDID; 0 if it is not connected */
static int device_dir(JNIEnv *env, jstring judid, char *out) {
	const char *root = getenv("DECIPHER_DEVICE_SIM");
	if (root == NULL || judid == NULL)
		return 0;
	const char *udid = (*env)->GetStringUTFChars(env, judid, NULL);
	int found = 0;
	DIR *d = opendir(root);
	struct dirent *e;
	while (d != NULL && !found && (e = readdir(d)) != NULL) {
		if (e->d_name[0] != '.' && strcasecmp(e->d_name, udid) == 0) {
			snprintf(out, PATHLEN, "%s/%s", root, e->d_name);
			found = 1;
		}
	}
	if (d != NULL)
		closedir(d);
	(*env)->ReleaseStringUTFChars(env, judid, udid);
	return found;
}

/* a Java string from UTF-8 bytes: new String(bytes, "UTF-8") */
static jstring new_string(JNIEnv *env, const char *s, jsize len) {
	jbyteArray bytes = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, bytes, 0, len, (const jbyte *) s);
	jclass cls = (*env)->FindClass(env, "java/lang/String");
	jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
	jstring charset = (*env)->NewStringUTF(env, "UTF-8");
	jstring str = (jstring) (*env)->NewObject(env, cls, init, bytes, charset);
	(*env)->DeleteLocalRef(env, charset);
	(*env)->DeleteLocalRef(env, bytes);
	(*env)->DeleteLocalRef(env, cls);
	return str;
}

/* the text of a file in the phone's folder; null if the phone or the file is missing */
static jstring read_answer(JNIEnv *env, jstring judid, const char *name) {
	char path[PATHLEN];
	if (!device_dir(env, judid, path))
		return NULL;
	strncat(path, "/", PATHLEN - strlen(path) - 1);
	strncat(path, name, PATHLEN - strlen(path) - 1);
	FILE *f = fopen(path, "rb");
	if (f == NULL)
		return NULL;
	fseek(f, 0, SEEK_END);
	long len = ftell(f);
	fseek(f, 0, SEEK_SET);
	char *buf = malloc(len + 1);
	len = (long) fread(buf, 1, len, f);
	fclose(f);
	jstring s = new_string(env, buf, (jsize) len);
	free(buf);
	return s;
}

JNIEXPORT jstring JNICALL Java_DeviceBattery_getBatteryInfo(JNIEnv *env, jclass cls, jstring udid) {
	return read_answer(env, udid, "Battery.plist");
}

JNIEXPORT jstring JNICALL Java_DeviceBattery_getDeviceInfo(JNIEnv *env, jclass cls, jstring udid) {
	return read_answer(env, udid, "DeviceInfo.plist");
}

JNIEXPORT jstring JNICALL Java_DeviceBattery_getDeviceInfoForDomain(JNIEnv *env, jclass cls, jstring udid, jstring domain) {
	char name[PATHLEN];
	const char *d = (*env)->GetStringUTFChars(env, domain, NULL);
	snprintf(name, PATHLEN, "domains/%s.plist", d);
	(*env)->ReleaseStringUTFChars(env, domain, d);
	return read_answer(env, udid, name);
}

JNIEXPORT jstring JNICALL Java_DeviceBattery_getAppInfo(JNIEnv *env, jclass cls, jstring udid) {
	return read_answer(env, udid, "Apps.plist");
}

JNIEXPORT jstring JNICALL Java_DeviceBattery_getAppLayout(JNIEnv *env, jclass cls, jstring udid) {
	return read_answer(env, udid, "IconState.plist");
}

JNIEXPORT jobjectArray JNICALL Java_DeviceBattery_getDeviceUDIDs(JNIEnv *env, jclass cls) {
	const char *root = getenv("DECIPHER_DEVICE_SIM");
	DIR *d = root == NULL ? NULL : opendir(root);
	if (d == NULL)
		return NULL;
	char names[64][256];
	int n = 0;
	struct dirent *e;
	while (n < 64 && (e = readdir(d)) != NULL) {
		char path[PATHLEN];
		struct stat st;
		snprintf(path, PATHLEN, "%s/%s", root, e->d_name);
		if (e->d_name[0] != '.' && stat(path, &st) == 0 && S_ISDIR(st.st_mode))
			snprintf(names[n++], 256, "%s", e->d_name);
	}
	closedir(d);
	if (n == 0)
		return NULL;
	jobjectArray arr = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
	for (int i = 0; i < n; i++)
		(*env)->SetObjectArrayElement(env, arr, i, new_string(env, names[i], (jsize) strlen(names[i])));
	return arr;
}

JNIEXPORT void JNICALL Java_DeviceBattery_getAppIcon(JNIEnv *env, jclass cls, jstring udid, jstring bundle, jstring png) {
	char path[PATHLEN];
	if (!device_dir(env, udid, path))
		return;
	const char *b = (*env)->GetStringUTFChars(env, bundle, NULL);
	const char *p = (*env)->GetStringUTFChars(env, png, NULL);
	strncat(path, "/Icons/", PATHLEN - strlen(path) - 1);
	strncat(path, b, PATHLEN - strlen(path) - 1);
	strncat(path, ".png", PATHLEN - strlen(path) - 1);
	FILE *in = fopen(path, "rb");
	FILE *out = in == NULL ? NULL : fopen(p, "wb");
	if (out != NULL) {
		char buf[8192];
		size_t k;
		while ((k = fread(buf, 1, sizeof buf, in)) > 0)
			fwrite(buf, 1, k, out);
		fclose(out);
	}
	if (in != NULL)
		fclose(in);
	(*env)->ReleaseStringUTFChars(env, bundle, b);
	(*env)->ReleaseStringUTFChars(env, png, p);
}

/* walks base+rel depth first: calls target.recordSize(rel, size) for every directory, and returns the total size
   of the files below; stops when a callback throws */
static long long walk(JNIEnv *env, jobject target, jmethodID mid, const char *base, const char *rel) {
	char path[PATHLEN];
	snprintf(path, PATHLEN, "%s%s", base, rel);
	long long total = 0;
	DIR *d = opendir(path);
	struct dirent *e;
	while (d != NULL && (e = readdir(d)) != NULL && !(*env)->ExceptionCheck(env)) {
		if (strcmp(e->d_name, ".") == 0 || strcmp(e->d_name, "..") == 0)
			continue;
		char child[PATHLEN], full[PATHLEN];
		struct stat st;
		snprintf(child, PATHLEN, "%s/%s", rel, e->d_name);
		snprintf(full, PATHLEN, "%s%s", base, child);
		if (lstat(full, &st) != 0)
			continue;
		if (S_ISDIR(st.st_mode))
			total += walk(env, target, mid, base, child);
		else
			total += st.st_size;
	}
	if (d != NULL)
		closedir(d);
	if (!(*env)->ExceptionCheck(env)) {
		jstring s = new_string(env, rel, (jsize) strlen(rel));
		(*env)->CallVoidMethod(env, target, mid, s, (jlong) total);
		(*env)->DeleteLocalRef(env, s);
	}
	return total;
}

JNIEXPORT void JNICALL Java_DeviceBattery_getMediaDirectorySizes(JNIEnv *env, jclass cls, jstring udid, jobject target) {
	char path[PATHLEN];
	if (!device_dir(env, udid, path))
		return;
	strncat(path, "/Media", PATHLEN - strlen(path) - 1);
	jclass tc = (*env)->GetObjectClass(env, target);
	jmethodID mid = (*env)->GetMethodID(env, tc, "recordSize", "(Ljava/lang/String;J)V");
	if (mid != NULL)
		walk(env, target, mid, path, "");
}

/* declared, but nothing in the program calls it: does nothing */
JNIEXPORT void JNICALL Java_DeviceBattery_printMediaDirectory(JNIEnv *env, jclass cls, jstring udid) {
}

/* deletes base+rel and everything below it, calling target.recordDelete(rel) for each file */
static void delete_tree(JNIEnv *env, jobject target, jmethodID mid, const char *base, const char *rel) {
	char path[PATHLEN];
	struct stat st;
	snprintf(path, PATHLEN, "%s%s", base, rel);
	if (lstat(path, &st) != 0 || (*env)->ExceptionCheck(env))
		return;
	if (S_ISDIR(st.st_mode)) {
		DIR *d = opendir(path);
		struct dirent *e;
		while (d != NULL && (e = readdir(d)) != NULL) {
			if (strcmp(e->d_name, ".") == 0 || strcmp(e->d_name, "..") == 0)
				continue;
			char child[PATHLEN];
			snprintf(child, PATHLEN, "%s/%s", rel, e->d_name);
			delete_tree(env, target, mid, base, child);
		}
		if (d != NULL)
			closedir(d);
		rmdir(path);
	} else if (unlink(path) == 0) {
		jstring s = new_string(env, rel, (jsize) strlen(rel));
		(*env)->CallVoidMethod(env, target, mid, s);
		(*env)->DeleteLocalRef(env, s);
	}
}

/* deletes a path under the phone's Media folder; 0 when done, -1 without phone or path */
JNIEXPORT jint JNICALL Java_DeviceBattery_deletePath(JNIEnv *env, jclass cls, jstring udid, jstring jpath, jobject target) {
	char base[PATHLEN], full[PATHLEN];
	struct stat st;
	if (!device_dir(env, udid, base))
		return -1;
	strncat(base, "/Media", PATHLEN - strlen(base) - 1);
	const char *p = (*env)->GetStringUTFChars(env, jpath, NULL);
	char rel[PATHLEN];
	snprintf(rel, PATHLEN, "%s", p);
	(*env)->ReleaseStringUTFChars(env, jpath, p);
	snprintf(full, PATHLEN, "%s%s", base, rel);
	if (lstat(full, &st) != 0)
		return -1;
	jclass tc = (*env)->GetObjectClass(env, target);
	jmethodID mid = (*env)->GetMethodID(env, tc, "recordDelete", "(Ljava/lang/String;)V");
	if (mid == NULL)
		return -1;
	delete_tree(env, target, mid, base, rel);
	return 0;
}
