import components.Client;

import java.applet.Applet;
import java.io.File;

/**
 * Plays the Java Plug-in's and the page's part for the applet:
 * java PluginHost.java <folder> <startIndex> <limit> <file>
 */
public class PluginHost {
	public static void main(String[] args) {
		Client client = new Client();
		Applet applet = client;
		// the plug-in loads the applet
		applet.init();
		applet.start();
		// the page's script sets the public fields and calls the public methods
		client.targetPath = args[0];
		client.startIndex = Integer.parseInt(args[1]);
		client.limit = Integer.parseInt(args[2]);
		System.out.println("getDiskList: " + client.getDiskList());
		System.out.println("getDirList: " + client.getDirList());
		System.out.println("getFileList: " + client.getFileList());
		System.out.println("getFileCreateTime: " + client.getFileCreateTime(new File(args[3])));
		// the plug-in unloads it
		applet.stop();
		applet.destroy();
	}
}
