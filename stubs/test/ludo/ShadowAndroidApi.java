// Stand-in for the game's native library "ludo" (System.loadLibrary("ludo")): a Robolectric shadow
// of AndroidApi's native methods. Each call into the game is printed and kept in order, as
// "name(arg, ...)", for tests to read.
package ludo;

import com.pelranor.common.AndroidApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AndroidApi.class)
public class ShadowAndroidApi {

	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	private static void record(String name, Object... args) {
		// For example, ("f", "a", 1) gives "f(a, 1)".
		String call = name + "(" + Arrays.toString(args).replaceAll("^\\[|\\]$", "") + ")";
		System.out.println("ludo: " + call);
		calls.add(call);
	}

	@Implementation
	protected static void nativeSendUserData(String strData) {
		record("nativeSendUserData", strData);
	}

	@Implementation
	protected static void nativeSendSetUserNameAndPwdReq(String strUserName, String strPassWord) {
		record("nativeSendSetUserNameAndPwdReq", strUserName, strPassWord);
	}

	@Implementation
	protected static void nativeCallBackIntentMsg(String strUserName, String strPassWord, String strMsg) {
		record("nativeCallBackIntentMsg", strUserName, strPassWord, strMsg);
	}

	@Implementation
	protected static void nativeCallBackImageTake(int iResult) {
		record("nativeCallBackImageTake", iResult);
	}
}
