/*
 * Runs the stViewer3gc MIDlet in MicroEmulator's headless host and checks each user task by
 * calling key and command handlers directly and reading private fields by reflection. startHost
 * writes one file into a temporary storage folder, starts the host once for the whole class, and
 * keeps the MIDlet and its first view. Every test but openFile then calls fresh, which points
 * storage.root at a new folder, drops the "conf" record store and replaces the MIDlet's view.
 * Loading runs on another thread, so tests poll streamOK through waitLoad. Screens are read
 * through current, which first flushes pending display events with callSerially.
 */
import com.j_phone.system.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

//	ホスト(MicroEmulator)のヘッドレス起動で stViewer3gc を動かし、
//	アプリの仕事(ファイル選択、表示、移動、検索、縦表示、設定、編集、履歴)ごとに確かめる
public class stViewer3gcTest {
	/**
	 * Storage folder made before the host started, holding ms/a.txt; openFile points storage.root
	 * back to it.
	 */
	static File start;
	/**
	 * Folder that write and read use now; each call to storage replaces it.
	 */
	static File root;
	static stViewer3gc midlet;
	/**
	 * View the MIDlet created at startup, kept here because fresh replaces midlet.vv.
	 */
	static view first;

	@BeforeClass
	public static void startHost() throws Exception {
		// Runs before Headless.main so that any file the MIDlet opens at startup already resolves
		// under the temporary folder.
		start = storage();
		write("ms/a.txt", "一行目\n二行目\n");
		Headless.main(new String[]{"--usesystemclassloader", "stViewer3gc"});
		midlet = (stViewer3gc) MIDletBridge.getCurrentMIDlet();
		first = midlet.vv;
	}

	//新しいストレージ(ms/ 入り)を storage.root にする
	static File storage() throws Exception {
		root = Files.createTempDirectory("storage").toFile();
		new File(root, "ms").mkdir();
		// The file: Connection reads this property on every openConnection, so setting it
		// redirects all later opens without restarting the host.
		System.setProperty("storage.root", root.getPath());
		return root;
	}

	//新しいストレージにファイル(名前と中身の組)を書き、設定 "conf" を消して
	//MIDlet と同じく新しい view を作る(初回起動)
	static view fresh(String... files) throws Exception {
		storage();
		// Arguments are name and content pairs, e.g. fresh("ms/a.txt", "x", "ms/b.txt", "y")
		// writes two files; an odd count throws at files[i + 1], and no arguments leave ms/ empty.
		for (int i = 0; i < files.length; i += 2) write(files[i], files[i + 1]);
		// deleteRecordStore throws when "conf" does not exist, which is ignored; removing it makes
		// the new view start with default settings and no saved file or position.
		try { RecordStore.deleteRecordStore("conf"); } catch (Exception e) { }
		// The MIDlet's vv is replaced too, so code reaching the view through the MIDlet sees this
		// one.
		midlet.vv = new view(midlet);
		return midlet.vv;
	}

	static void write(String name, String text) throws Exception {
		FileOutputStream os = new FileOutputStream(new File(root, name));
		// Shift_JIS, the same encoding read decodes with, so Japanese text round-trips.
		os.write(text.getBytes("SJIS"));
		os.close();
	}

	static String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(root, name).toPath()), "SJIS");
	}

	static String lines(int n, String s) {
		StringBuffer sb = new StringBuffer();
		// lines(3, "x") gives "x0\nx1\nx2\n"; every line differs, so its index can be checked in
		// body.
		for (int i = 0; i < n; i++) sb.append(s + i + "\n");
		return sb.toString();
	}

	static Object field(Object o, String name) throws Exception {
		// getDeclaredField searches only the object's own class, not superclasses; setAccessible
		// opens private fields.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	//読み込みスレッドの終わりを待つ
	static void waitLoad(view vv) throws Exception {
		// Polls every 50 ms up to 200 times, about 10 seconds, then fails through the assertion if
		// streamOK is still false.
		for (int i = 0; i < 200 && !((Boolean) field(vv, "streamOK")); i++) Thread.sleep(50);
		assertTrue((Boolean) field(vv, "streamOK"));
	}

	//ファイル選択画面で DOWN を downs 回押して FIRE で開き、読み込みを待つ
	static void open(view vv, int downs) throws Exception {
		// Focus 0 is the parent entry (browse wraps back to it after five DOWNs over four names),
		// so open(vv, 1) opens the first sorted name.
		for (int i = 0; i < downs; i++) key(vv.sl, Canvas.DOWN);
		key(vv.sl, Canvas.FIRE);
		waitLoad(vv);
	}

	/**
	 * keyPressed takes a device key code, so each game action is mapped through getKeyCode first;
	 * the tests pass digit, star and pound keys as Canvas key constants directly.
	 */
	static void key(view c, int gameAction) { c.keyPressed(c.getKeyCode(gameAction)); }
	static void key(select c, int gameAction) { c.keyPressed(c.getKeyCode(gameAction)); }
	static void key(Config c, int gameAction) { c.keyPressed(c.getKeyCode(gameAction)); }

	static void type(String s) throws Exception {
		// The headless FEPControl reads one line from System.in per prompt, so several answers can
		// be queued in one string; an empty string hits end of input at once, which it returns as
		// null, meaning cancel.
		System.setIn(new ByteArrayInputStream(s.getBytes("SJIS")));
	}

	//setCurrent はイベントとして後から効くので、callSerially で追いついてから見る
	static Displayable current() throws Exception {
		// The empty task runs only after events queued before it, including a pending setCurrent.
		serially(() -> { });
		return Display.getDisplay(midlet).getCurrent();
	}

	//イベントのスレッドで動かして終わりを待つ(画面の再描画と重ならない)
	static void serially(Runnable r) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(midlet).callSerially(() -> { r.run(); done.countDown(); });
		// Times out after 5 seconds so a stuck event thread fails the test instead of hanging it.
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	static String[] fileList(view vv) throws Exception {
		return (String[]) field(vv.sl, "fileList");
	}

	//ソフトキーのコマンドは優先度で区別される
	static Command cmd(int priority) {
		// Only the priority carries meaning here; in these tests 16 returns to file selection, 17
		// opens settings, 18 and 19 are cancel and OK, 20 edits, 21 opens history, 22 to 24
		// create, rename and delete, and 25 and 26 save and quit the editor.
		return new Command("", Command.SCREEN, priority);
	}

	//リストで index 番目を選ぶ
	static void choose(CommandListener listener, int index) throws Exception {
		// Sets the selection and sends SELECT_COMMAND straight to the listener, as if the user had
		// confirmed the list shown now.
		List l = (List) current();
		l.setSelectedIndex(index, true);
		listener.commandAction(List.SELECT_COMMAND, l);
	}

	@Test
	public void openFile() throws Exception {
		// JUnit fixes no test order and the other tests move storage.root through fresh, so the
		// startup folder is restored before using the first view.
		System.setProperty("storage.root", start.getPath());
		view vv = first;
		open(vv, 1);
		assertEquals("一行目", vv.body[0]);
		assertEquals("二行目", vv.body[1]);
		// After the last text line, body holds an "[EOF]" entry at index endline.
		assertEquals("[EOF]", vv.body[vv.endline]);
	}

	@Test
	public void openErrors() throws Exception {
		view vv = fresh("ms/long.txt", lines(1100, "x"));
		// The 1100-line file exceeds 1000, so body[1000] should hold the overflow notice just
		// before [EOF].
		vv.maxloadline = 1000;
		open(vv, 1);
		assertEquals("===設定行数超え===", vv.body[1000]);
		assertEquals("[EOF]", vv.body[vv.endline]);
		//段落改行の空行も最大行数を超えない
		vv.paragraphenter = true;
		// With paragraph breaks adding blank lines, the notice is still expected exactly at the
		// limit, body[1001], so inserted lines count too.
		vv.maxloadline = 1001;
		vv.loadFile();
		waitLoad(vv);
		assertEquals("===設定行数超え===", vv.body[1001]);
		assertEquals("[EOF]", vv.body[vv.endline]);
		// A missing file should load as an error message in body[0] rather than throwing.
		vv.textfile = "/ms/none.txt";
		vv.loadFile();
		waitLoad(vv);
		assertEquals("アプリ内部エラー", vv.body[0]);
	}

	@Test
	public void startAndResume() throws Exception {
		view vv = fresh("ms/a.txt", lines(60, "行"));
		open(vv, 1);
		key(vv, Canvas.RIGHT);
		int line = vv.curline;
		assertTrue(line > 0);
		vv.keyPressed(Canvas.KEY_NUM3);
		// destroyApp saves state to "conf"; the next view is built without fresh, so it finds that
		// record and is expected to reopen the file by itself and become current.
		midlet.destroyApp(true);

		view v2 = new view(midlet);
		waitLoad(v2);
		assertSame(v2, current());
		assertEquals("/ms/a.txt", v2.textfile);
		assertEquals(line, v2.curline);
		assertEquals(line, v2.markedline[3]);
		assertEquals("行0", v2.body[0]);
	}

	@Test
	public void browse() throws Exception {
		view vv = fresh();
		new File(root, "ms/zdir").mkdir();
		new File(root, "ms/adir").mkdir();
		write("ms/b.txt", "b");
		write("ms/a.txt", "a");
		vv.sl.startSelect();
		// Folders come before files and each group is sorted, although zdir and b.txt were created
		// first.
		assertEquals(Arrays.asList("adir/", "zdir/", "a.txt", "b.txt"), Arrays.asList(fileList(vv)));
		//下端から ../ へ戻る
		for (int i = 0; i < 5; i++) key(vv.sl, Canvas.DOWN);
		assertEquals(0, field(vv.sl, "currentFocus"));
		//フォルダに入り LEFT で戻る
		key(vv.sl, Canvas.DOWN);
		key(vv.sl, Canvas.FIRE);
		assertEquals("/ms/adir/", field(vv.sl, "currentDirectory"));
		key(vv.sl, Canvas.LEFT);
		assertEquals("/ms/", field(vv.sl, "currentDirectory"));
		// Going up refocuses the folder just left, adir at index 1.
		assertEquals(1, field(vv.sl, "currentFocus"));
		//ms の上はメディア一覧
		key(vv.sl, Canvas.LEFT);
		// LEFT at /ms/ lists the media roots instead of a folder.
		assertEquals(Arrays.asList("/ms/", "/mc/"), Arrays.asList(fileList(vv)));
		//無いフォルダは /ms/
		vv.textfile = "/ms/nodir/";
		vv.sl.startSelect();
		assertEquals("/ms/", field(vv.sl, "currentDirectory"));
	}

	@Test
	public void move() throws Exception {
		view vv = fresh("ms/a.txt", lines(100, "行"), "ms/b.txt", "一\n二\n");
		open(vv, 1);
		key(vv, Canvas.RIGHT);
		// RIGHT moves by a page of maxline lines, DOWN by one line.
		assertEquals(vv.maxline, vv.curline);
		key(vv, Canvas.DOWN);
		assertEquals(vv.maxline + 1, vv.curline);
		key(vv, Canvas.UP);
		key(vv, Canvas.LEFT);
		assertEquals(0, vv.curline);
		//* 2 0 決定で20行目
		vv.keyPressed(Canvas.KEY_STAR);
		vv.keyPressed(Canvas.KEY_NUM2);
		vv.keyPressed(Canvas.KEY_NUM0);
		key(vv, Canvas.FIRE);
		assertEquals(19, vv.curline);
		//5番にマーク、移動して # 5 で戻る
		vv.keyPressed(Canvas.KEY_NUM5);
		key(vv, Canvas.RIGHT);
		vv.keyPressed(Canvas.KEY_POUND);
		vv.keyPressed(Canvas.KEY_NUM5);
		assertEquals(19, vv.curline);
		//画面より短いファイルでの行ジャンプ
		vv.commandAction(cmd(16), vv);
		open(vv, 1);
		vv.keyPressed(Canvas.KEY_STAR);
		vv.keyPressed(Canvas.KEY_NUM2);
		key(vv, Canvas.FIRE);
		assertEquals(0, vv.curline);
	}

	@Test
	public void search() throws Exception {
		view vv = fresh();
		// k is one less than the number of "あ" across the screen, so after k of them only "猫" fits
		// and "犬" wraps, as the first assertion checks.
		int k = vv.width / vv.font.stringWidth("あ") - 1;
		StringBuffer wrapped = new StringBuffer();
		for (int i = 0; i < k; i++) wrapped.append("あ");
		//検索語の1文字目だけの箇所や空行の前でも、その先の一致を探す
		write("ms/a.txt", "一\n二猫\n\n猫犬です\n" + lines(6, "x") + "猫また猫犬\n" + lines(9, "y")
				+ wrapped + "猫犬\n" + lines(20, "z"));
		// startSelect refreshes the list to show a.txt, written after fresh. Display lines: 3 is
		// 猫犬です, 10 is 猫また猫犬 where the first 猫 alone must not match, 20 and 21 hold the wrapped 猫犬,
		// and 二猫 before a blank line must not match.
		vv.sl.startSelect();
		open(vv, 1);
		assertTrue(vv.body[20].endsWith("猫") && vv.body[21].startsWith("犬"));
		// One line is queued for the prompt shown when FIRE is released.
		type("猫犬\n");
		fire(vv);
		// Searches stop at 3, 10, then 20 where the match spans the wrap; the fourth finds no more
		// and the test expects mode 6, and the fifth is back at 3.
		assertEquals(3, vv.curline);
		fire(vv);
		assertEquals(10, vv.curline);
		fire(vv);
		assertEquals(20, vv.curline);
		fire(vv);
		assertEquals(6, field(vv, "mode"));
		fire(vv);
		assertEquals(3, vv.curline);
	}

	@Test
	public void vertical() throws Exception {
		view vv = fresh("ms/a.txt", "「ー」ab\n\n" + lines(30, "x"));
		vv.tategaki = true;
		// Page size is recomputed after switching to vertical text, before the file loads.
		vv.setMaxline();
		open(vv, 1);
		key(vv, Canvas.LEFT);
		assertEquals(1, vv.curline);
		key(vv, Canvas.RIGHT);
		assertEquals(0, vv.curline);
		Image img = Image.createImage(vv.width, vv.height);
		// Painted on the event thread so it cannot overlap a repaint.
		serially(() -> vv.paint(img.getGraphics()));
		//1行目(回して描く括弧・長音・半角)は右端の列、2列目は空行
		assertTrue(hasInk(img, vv.width - vv.lineh, 0, vv.lineh, vv.height - vv.footheight, 0xffffff));
		assertFalse(hasInk(img, vv.width - vv.lineh * 2, 0, vv.lineh, vv.height - vv.footheight, 0xffffff));
	}

	//FIRE を押して離す(離したときに検索語を聞く)
	static void fire(view vv) {
		key(vv, Canvas.FIRE);
		vv.keyReleased(vv.getKeyCode(Canvas.FIRE));
	}

	//矩形の中に背景色以外の点があるか
	static boolean hasInk(Image img, int x, int y, int w, int h, int back) {
		int[] rgb = new int[w * h];
		// getRGB fills ARGB values row by row with scan length w; the mask below drops alpha
		// before comparing with the background.
		img.getRGB(rgb, 0, w, x, y, w, h);
		for (int i = 0; i < rgb.length; i++) if ((rgb[i] & 0xffffff) != back) return true;
		return false;
	}

	@Test
	public void settings() throws Exception {
		view vv = fresh("ms/a.txt", "一\n二\n");
		open(vv, 1);
		//フォントサイズを MEDIUM にして OK
		vv.commandAction(cmd(17), vv);
		Config conf = (Config) current();
		// The second item is font size; one RIGHT steps it to MEDIUM.
		key(conf, Canvas.DOWN);
		key(conf, Canvas.RIGHT);
		// With body cleared, the [EOF] check can pass only if OK reloaded the file.
		vv.body = null;
		conf.commandAction(cmd(19), conf);
		waitLoad(vv);
		assertEquals(Font.SIZE_MEDIUM, vv.font.getSize());
		assertEquals(vv.font.getHeight() + 2, vv.lineh);
		assertEquals("[EOF]", vv.body[vv.endline]);
		RecordStore rs = RecordStore.openRecordStore("conf", false);
		// Record 13 of "conf" stores the font size in its first byte.
		assertEquals(Font.SIZE_MEDIUM, rs.getRecord(13)[0]);
		rs.closeRecordStore();
		//CANCEL は元のまま
		vv.commandAction(cmd(17), vv);
		// conf is reused, so settings is expected to show the same Config object each time; RIGHT
		// changes the size but CANCEL must discard it.
		key(conf, Canvas.RIGHT);
		conf.commandAction(cmd(18), conf);
		assertEquals(Font.SIZE_MEDIUM, vv.font.getSize());
		assertSame(vv, current());
		//文字と背景が近い色なら警告して白地に黒へ戻す
		vv.textcolor = 0x0000ff;
		vv.commandAction(cmd(17), vv);
		for (int i = 0; i < 6; i++) key(conf, Canvas.DOWN);
		// Three colour components, 255, 255 and 250, are answered one per FIRE release, moving
		// DOWN after each.
		type("255\n255\n250\n");
		for (int i = 0; i < 3; i++) {
			conf.keyReleased(conf.getKeyCode(Canvas.FIRE));
			key(conf, Canvas.DOWN);
		}
		conf.commandAction(cmd(19), conf);
		// The colour warning is a list; entry 0 goes on, and both colours are reset to black text
		// on white.
		choose(conf, 0);
		waitLoad(vv);
		assertEquals(0x000000, vv.textcolor);
		assertEquals(0xffffff, vv.backcolor);
		//最後の項目(初期値に戻す)まで下げても、選択中の行に項目が描かれる
		for (int i = 0; i < 10; i++) key(conf, Canvas.DOWN);
		Image img = Image.createImage(vv.width, vv.height);
		conf.paint(img.getGraphics());
		assertTrue(hasInk(img, 0, vv.maxlinesmall * vv.footheight, vv.width, vv.footheight, 0xff7c7f));
	}

	@Test
	public void edit() throws Exception {
		view vv = fresh("ms/a.txt", "古い文", "ms/big.dat", lines(100, "大きい"));
		// Set below the length of big.dat, 100 lines of several characters each.
		vv.editmaxsize = 100;
		vv.sl.startSelect();
		//.txt は編集して保存
		key(vv.sl, Canvas.DOWN);
		vv.sl.commandAction(cmd(20), vv.sl);
		TextBox tb = (TextBox) current();
		assertEquals("古い文", tb.getString());
		tb.setString("新しい文");
		Edit edit = (Edit) field(vv.sl, "edit");
		edit.commandAction(cmd(25), tb);
		// Saving is not finished when commandAction returns, so the file is polled for up to about
		// 2.5 seconds.
		for (int i = 0; i < 50 && !read("ms/a.txt").equals("新しい文"); i++) Thread.sleep(50);
		assertEquals("新しい文", read("ms/a.txt"));
		//保存せず終了で選択画面へ
		tb.setString("捨てる文");
		edit.commandAction(cmd(26), tb);
		// Entry 1 of the quit list leaves without saving and returns to file selection.
		choose(edit, 1);
		assertSame(vv.sl, current());
		assertEquals("新しい文", read("ms/a.txt"));
		//.txt でないファイルは確認の後、大きすぎればエラーで保存しない
		key(vv.sl, Canvas.DOWN);
		// big.dat is not .txt, so edit first asks to confirm; entry 0 goes on, and the same
		// TextBox then shows the error because the file exceeds editmaxsize.
		vv.sl.commandAction(cmd(20), vv.sl);
		choose(vv.sl, 0);
		assertTrue(tb.getString().startsWith("アプリ内部エラー"));
		edit.commandAction(cmd(25), tb);
		// Gives any save half a second before checking the file is unchanged.
		Thread.sleep(500);
		assertEquals(lines(100, "大きい"), read("ms/big.dat"));
	}

	@Test
	public void history() throws Exception {
		view vv = fresh("ms/a.txt", lines(60, "A"), "ms/b.txt", lines(60, "B"));
		open(vv, 1);
		key(vv, Canvas.RIGHT);
		int lineA = vv.curline;
		// Marks lineA in slot 1 of a.txt.
		vv.keyPressed(Canvas.KEY_NUM1);
		//b.txt を開くと a.txt のマークは履歴に残る
		vv.commandAction(cmd(16), vv);
		open(vv, 1);
		assertEquals("/ms/b.txt", vv.textfile);
		// The first history entry keeps a.txt's slot 1 mark, and b.txt starts with empty marks.
		assertEquals(lineA, vv.markedline_h[0][1]);
		assertEquals(0, vv.markedline[1]);
		key(vv, Canvas.DOWN);
		// Marks slot 2 in b.txt, which must not carry over to a.txt.
		vv.keyPressed(Canvas.KEY_NUM2);
		//履歴から a.txt を開く
		vv.commandAction(cmd(16), vv);
		vv.sl.commandAction(cmd(21), vv.sl);
		List l = (List) current();
		assertEquals("/ms/a.txt", l.getString(1));
		l.setSelectedIndex(1, true);
		((history) field(vv.sl, "hh")).commandAction(cmd(19), l);
		// Command 19 of the history screen opens the selected file, restoring its line and marks.
		waitLoad(vv);
		assertEquals("/ms/a.txt", vv.textfile);
		assertEquals("A0", vv.body[0]);
		assertEquals(lineA, vv.curline);
		assertEquals(lineA, vv.markedline[1]);
		assertEquals(0, vv.markedline[2]);
	}

	@Test
	public void newRenameDelete() throws Exception {
		view vv = fresh();
		select sl = vv.sl;
		// Name typed before the create command; a trailing "/" below makes a folder instead.
		type("new.txt\n");
		sl.commandAction(cmd(22), sl);
		assertEquals("作成しました:\n new.txt", ((Alert) current()).getTitle());
		type("dir/\n");
		sl.commandAction(cmd(22), sl);
		assertTrue(new File(root, "ms/new.txt").isFile() && new File(root, "ms/dir").isDirectory());
		assertEquals(Arrays.asList("dir/", "new.txt"), Arrays.asList(fileList(vv)));
		//キャンセル(null)なら何も作らない
		type("");
		sl.commandAction(cmd(22), sl);
		assertEquals(2, new File(root, "ms").list().length);
		// Two DOWNs from the parent entry pass dir/ and focus new.txt for rename and delete.
		key(sl, Canvas.DOWN);
		key(sl, Canvas.DOWN);
		type("renamed.txt\n");
		sl.commandAction(cmd(23), sl);
		assertEquals("名前変更しました:\n renamed.txt", ((Alert) current()).getTitle());
		assertEquals(Arrays.asList("dir/", "renamed.txt"), Arrays.asList(fileList(vv)));
		sl.commandAction(cmd(24), sl);
		assertEquals("削除しました:\n renamed.txt", ((Alert) current()).getTitle());
		assertFalse(new File(root, "ms/renamed.txt").exists());
		assertEquals(Arrays.asList("dir/"), Arrays.asList(fileList(vv)));
	}

	//DeviceControl の代替品が覚えているバックライト(5)の状態
	static boolean backlightOn() throws Exception {
		// Index 5 of the private active array is the backlight flag.
		return ((boolean[]) field(DeviceControl.getDefaultDeviceControl(), "active"))[5];
	}

	@Test
	public void backlight() throws Exception {
		view vv = fresh("ms/a.txt", "一\n");
		open(vv, 1);
		// Forced off first, so the check after OK shows the setting turned it on.
		DeviceControl.getDefaultDeviceControl().setDeviceActive(5, false);
		vv.commandAction(cmd(17), vv);
		Config conf = (Config) current();
		// RIGHT on the fifth item is expected to switch the backlight on while viewing; returning
		// to file selection switches it off.
		for (int i = 0; i < 4; i++) key(conf, Canvas.DOWN);
		key(conf, Canvas.RIGHT);
		conf.commandAction(cmd(19), conf);
		waitLoad(vv);
		assertTrue(backlightOn());
		vv.commandAction(cmd(16), vv);
		assertFalse(backlightOn());
	}
}
