/*
 * DEToCom.c
 * Plain stand-in for the Windows COM bridge DEToCom, which can't be had here: the seven native
 * methods of com.milavik.de.contact.tasks.JavaToCom over no COM object. It holds the ProgID,
 * configuration XML and whiteboard it is given and hands the whiteboard back; Execute has no
 * COM job to run, so the whiteboard comes back as it was put.
 * JavaToCom keeps no handle, so the object is held per thread: one execute() makes all its
 * calls, CreateObject to Release, on one thread.
 */
#include <jni.h>
#include <stdlib.h>

/* A Java string held as its UTF-16 characters; pch is NULL when nothing is held */
typedef struct
{
	jchar *pch;
	jsize len;
} HeldString;

static __thread HeldString t_progID;
static __thread HeldString t_config;
static __thread HeldString t_whiteboard;

/* Drops what held has and copies str into it; a null str leaves nothing held */
static void hold(JNIEnv *env, jstring str, HeldString *held)
{
	free(held->pch);
	held->pch = NULL;
	held->len = 0;

	if (str == NULL)
		return;

	held->len = (*env)->GetStringLength(env, str);
	held->pch = malloc((held->len + 1) * sizeof(jchar));
	(*env)->GetStringRegion(env, str, 0, held->len, held->pch);
}

/* Creates the object for the ProgID: 0 when a ProgID is given, 1 when there is none */
JNIEXPORT jint JNICALL Java_com_milavik_de_contact_tasks_JavaToCom_CreateObject(JNIEnv *env, jobject self, jstring strProgID)
{
	hold(env, strProgID, &t_progID);
	return (t_progID.len > 0) ? 0 : 1;
}

/* Configures the object with the configuration XML */
JNIEXPORT jint JNICALL Java_com_milavik_de_contact_tasks_JavaToCom_Restore(JNIEnv *env, jobject self, jstring strConfigXML)
{
	hold(env, strConfigXML, &t_config);
	return 0;
}

/* Puts the whiteboard XML */
JNIEXPORT jint JNICALL Java_com_milavik_de_contact_tasks_JavaToCom_PutWhiteboard(JNIEnv *env, jobject self, jstring strXML)
{
	hold(env, strXML, &t_whiteboard);
	return 0;
}

/* Hands back the whiteboard XML, or null when none was put */
JNIEXPORT jstring JNICALL Java_com_milavik_de_contact_tasks_JavaToCom_GetWhiteboard(JNIEnv *env, jobject self)
{
	return (t_whiteboard.pch == NULL) ? NULL : (*env)->NewString(env, t_whiteboard.pch, t_whiteboard.len);
}

/* Invokes the component: there is none behind the stand-in, so it returns 0 and changes nothing */
JNIEXPORT jint JNICALL Java_com_milavik_de_contact_tasks_JavaToCom_Execute(JNIEnv *env, jobject self)
{
	return 0;
}

/* The description of the last Execute: empty, as it ran nothing and returned 0 */
JNIEXPORT jstring JNICALL Java_com_milavik_de_contact_tasks_JavaToCom_GetReturnDescription(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, "");
}

/* Releases the object and everything it holds */
JNIEXPORT void JNICALL Java_com_milavik_de_contact_tasks_JavaToCom_Release(JNIEnv *env, jobject self)
{
	hold(env, NULL, &t_progID);
	hold(env, NULL, &t_config);
	hold(env, NULL, &t_whiteboard);
}
