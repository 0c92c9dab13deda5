/*
 * Stand-in for the browser plug-in's netscape.javascript.JSObject, which JDK 17's jdk.jsobject
 * module no longer gives getWindow(Applet). The build compiles against it (with --limit-modules
 * java.se, which leaves jdk.jsobject out). There is no page here to script: getWindow refuses, and
 * IPCamApplet then sizes itself through AWT.
 */
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject {

	public abstract Object eval(String s) throws JSException;

	public abstract void setMember(String name, Object value) throws JSException;

	public static JSObject getWindow(Applet applet) throws JSException {
		throw new JSException("No browser page hosts this applet");
	}
}
