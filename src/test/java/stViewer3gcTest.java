import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

//	ホスト(MicroEmulator)のヘッドレス起動で stViewer3gc を動かして確かめる
public class stViewer3gcTest {
	static File root;
	static stViewer3gc midlet;

	@BeforeClass
	public static void start() throws Exception {
		root = Files.createTempDirectory("storage").toFile();
		new File(root, "ms").mkdir();
		write("ms/a.txt", "一行目\n二行目\n");
		System.setProperty("storage.root", root.getPath());
		Headless.main(new String[]{"--usesystemclassloader", "stViewer3gc"});
		midlet = (stViewer3gc) MIDletBridge.getCurrentMIDlet();
	}

	static void write(String name, String text) throws Exception {
		FileOutputStream os = new FileOutputStream(new File(root, name));
		os.write(text.getBytes("SJIS"));
		os.close();
	}

	//読み込み完了([EOF]か設定行数超えが入る)まで待つ
	static void waitLoad(view vv) throws Exception {
		for (int i = 0; i < 200 && (vv.body == null || vv.endline <= 0 || vv.body[vv.endline] == null); i++) Thread.sleep(50);
	}

	@Test
	public void openFile() throws Exception {
		view vv = midlet.vv;
		vv.sl.keyPressed(vv.sl.getKeyCode(Canvas.DOWN));
		vv.sl.keyPressed(vv.sl.getKeyCode(Canvas.FIRE));
		waitLoad(vv);
		assertEquals("一行目", vv.body[0]);
		assertEquals("二行目", vv.body[1]);
		assertEquals("[EOF]", vv.body[vv.endline]);
	}
}
