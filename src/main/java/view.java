/*
 * Shows a Shift_JIS text file on a MIDP canvas, either as horizontal rows or as vertical columns
 * read from right to left, and keeps the reading position, line marks and options in a record
 * store named "conf". The constructor reads the stored settings, then either reopens the last file
 * through loadFile or hands the display to the file selection screen. loadFile starts a
 * low-priority thread on sl. myrun fills the shared body array with lines that fit the screen
 * width, and paint and the key handlers read body, curline and endline. The int mode decides how
 * the next key is read: scrolling, setting or jumping to marks, typing a line number, or stepping
 * through search hits.
 */
import com.j_phone.io.StorageConnection;
import com.j_phone.system.DeviceControl;
import com.j_phone.ui.FEPControl;
import com.j_phone.util.GraphicsUtil;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class view extends Canvas implements CommandListener{

	public MIDlet mld;   	  		 // midletのポインタ

	/**
	 * Set in setMaxline as the usable line length divided by the width of one full-width
	 * character; it sizes the wrap window in myrun and caps the length of the search input.
	 */
	private int maxwline;         // 1行あたりの最大全角文字数
	public int width, height;     // width -> ハンドセット画面width
                                  // height->ハンドセット画面height
	public int lineh;			  // 行の高さ
	/**
	 * Set in setMaxline; paging moves curline by this amount, and the end clamps use
	 * endline-maxline+1 as the last allowed top line.
	 */
	public int maxline;			  // 1画面あたりの最大行数
	public int footheight;        // 画面下部フッターの高さ
	/**
	 * Index of the last body line, which is the "[EOF]" line after a complete load; during a load
	 * it is raised every 500 lines so the part already loaded can be scrolled.
	 */
	public int endline;			  // テキストの最終行
	/**
	 * checkLineOver forces this back to 3999 when it falls outside 1000..99999, and it also limits
	 * how long a typed jump number can grow.
	 */
	public int maxloadline;       // 最大ロード行数
	public int maxlinesmall;      // 1画面あたりの最大行数smallサイズ時

	public int curline;			  // 現在の行
	public String textfile;		  // 表示対象ファイル

	public Font font, smallfont;
    public select sl;
    private Config conf;

	/**
	 * myrun allocates maxloadline+2 slots, so the overflow notice and the "[EOF]" line still fit
	 * after maxloadline text lines; while body is null, paint draws nothing.
	 */
	public String[] body;		  // テキスト本文
	/**
	 * Ten top-line positions, set with keys 0-9 and stored in records 1 to 10.
	 */
	public int[] markedline;
	/**
	 * Modes 1 and 2 fall back to 0 on the next key, and that key is then handled as a normal key.
	 */
	private int mode;
		//	0->通常モード
		//	1->行マークモード（marked ok）
		//	2->再描画後通常モードへ戻る
		//	3->行ジャンプモード
		//	4->行マークジャンプモード
		//	5->検索ヒットモード
		//	6->検索末端モード
		//	7->検索実行中
	private int jumpline;

	public boolean lastopen;          // 起動時前回表示を継続するか
	public boolean paragraphenter;    // 改行の後に空行を入れるか
	public boolean keepbl;            //バックライトオンを維持するか
	public boolean tategaki;          // 縦書きモード

    /**
     * The current loader thread; myrun compares its own thread with this field and returns once
     * the field has been replaced or cleared.
     */
    private Thread loadthread;
    /**
     * False while a load runs; myrun's finally sets it true so that loadFile can wait for an
     * abandoned load to finish.
     */
    private boolean streamOK;
    private String searchtext = "検索語";
    private int searchhit;            //検索ヒット番地
    public int textcolor;            //テキスト色
    public int backcolor;            //背景色
    public int editmaxsize;

    /**
     * History of four earlier files: their marks (records 22-61), top lines (62-65) and paths
     * (18-21); this class only loads and saves them.
     */
    public int[][] markedline_h;
    public int[] curline_h;
    public String[] textfile_h;

	public FEPControl fep;

	public view(MIDlet _mld){

		mld=_mld;
		width=getWidth();   // width -> ハンドセット画面width
		height=getHeight(); // height->ハンドセット画面height
		lastopen=false;
		paragraphenter=false;

		loadthread=null;
		streamOK = true;
		keepbl=false;
		tategaki=false;
		maxloadline=3999;
		textfile ="/ms/";
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		smallfont=font;
		// The line pitch is the font height plus 2 pixels, and the footer is one pixel shorter
		// than a line.
		lineh=2+font.getHeight();
		footheight = lineh-1;//フッター標記する空き
		textcolor=0x000000;
		searchhit=0;
		backcolor=0xffffff;
		editmaxsize=10240;

		markedline = new int[10];
		maxlinesmall=1+(height-footheight-smallfont.getHeight()) / lineh;

		markedline_h = new int[4][10];
		textfile_h = new String[4];
		curline_h = new int[4];

		// All four history slots start as the bare directory path until loadConfig replaces them.
		textfile_h[0]=textfile_h[1]=textfile_h[2]=textfile_h[3]=textfile;

        // A 40x40 off-screen image. In vertical mode, paint draws a single character here and then
        // copies it to the screen through GraphicsUtil.drawRegion with a transform.
        rs=Image.createImage(40,40);
		rsg=rs.getGraphics();

		// clearLine has to come before loadConfig, because loadConfig overwrites curline and the
		// marks. setMaxline has to follow loadConfig, because it depends on the loaded font, line
		// height and writing direction.
		clearLine();
		loadConfig();
		setMaxline();
		body=null;
		sl = new select(this);
		conf = new Config(this);
		fep = FEPControl.getDefaultFEPControl();


		addCommand(new Command("Config", Command.SCREEN,   17));
		addCommand(new Command("open",   Command.SCREEN,   16));
		setCommandListener(this);

		// The file is reopened only when isLastOpen confirms the option is on and the stored path
		// is an existing .txt file; any exception falls through to the selection screen.
		try{
		if(isLastOpen()){
			loadFile();
			Display.getDisplay(mld).setCurrent(this);
			return;
		}
		}catch(Exception e){}
		sl.startSelect();
		Display.getDisplay(mld).setCurrent(sl);
	}

    public void paint( Graphics g )
    {
    	if(body==null)return;
    	try{
    	String modestr="";
        //画面クリア
        g.setColor(backcolor);
        g.fillRect( 0,0,width,height);

        g.setFont(font);
		g.setColor(textcolor);
		int w;

		// Horizontal mode draws from curline downward, one string per row and lineh apart; the
		// loop stops at a null line, so text that is only partly loaded ends cleanly.
		if(tategaki==false){
			for(int i=0;i<=maxline && i<=endline && body[curline+i]!=null;i++)
		    	g.drawString(body[curline+i],0,i*lineh,g.TOP|g.LEFT);
		}
		else{
			int nextx=0;
		  	int ysta;
            char ch;
			int len;

			// A character whose width equals that of a full-width character goes through the
			// switch; every other character counts as half-width and is drawn rotated.
			w=font.stringWidth("あ");//、。など文字位置補正用
					rsg.setFont(font);
			// Line i becomes a column at x = width - lineh*i, so the first line sits at the right
			// edge and later lines move left; ysta moves down the column by each character's
			// width.
			for(int i=0;i<=maxline && i<=endline && body[curline+i]!=null;i++){
				// 行iのループ

				nextx=width-lineh*i;
				ysta=0;
				len=body[curline+i].length();
				for(int p=0;p<len;p++){// 行内の文字ループ
					ch=body[curline+i].charAt(p);
					if(font.charWidth(ch)==w){
						// 全角文字
						switch(ch){
		            	case '、':
		            	case '。':
		            	case '．':
		            	case '，':
                    		// Commas and full stops are drawn half a character further right and
                    		// higher than a plain character, so they sit in the upper right of
                    		// their cell.
                    		g.drawChar(ch, nextx-w/2, ysta-w/2, g.LEFT | g.TOP);
		            		break;
                	case 'ぁ':
	                case 'ぃ':
	                case 'ぅ':
	                case 'ぇ':
	                case 'ぉ':
	                case 'っ':
	                case 'ゃ':
	                case 'ゅ':
	                case 'ょ':
	                case 'ァ':
	                case 'ィ':
	                case 'ゥ':
	                case 'ェ':
	                case 'ォ':
	                case 'ッ':
	                case 'ャ':
	                case 'ュ':
	                case 'ョ':
	                case 'ヵ':
	                case 'ヶ':
                    		// Small kana are drawn 1/5 of a character further right and 1/5 higher
                    		// than a plain character.
                    		g.drawChar(ch, nextx-w*4/5, ysta-w/5, g.LEFT | g.TOP);
                    		break;
		            case '\u2015':
		            case '\u2025':
		            case '\u2026':
		            case '\u2190':
		            case '\u2191':
		            case '\u2192':
		            case '\u2193':
		            case '\u2208':
		            case '\u220b':
		            case '\u2212':
		            case '\u2229':
		            case '\u222a':
		            case '\u2260':
		            case '\u2266':
		            case '\u2267':
		            case '\u226a':
		            case '\u226b':
		            case '\u2282':
		            case '\u2283':
		            case '\u2286':
		            case '\u2287':
		            case '\u3008':
		            case '\u3009':
		            case '\u300a':
		            case '\u300b':
		            case '\u300c':
		            case '\u300d':
		            case '\u300e':
		            case '\u300f':
		            case '\u3010':
		            case '\u3011':
		            case '\u3014':
		            case '\u3015':
		            case '\u301c':
		            case '\u30fc':
		            case '\uff08':
		            case '\uff09':
		            case '\uff0d':
		            case '\uff1a':
		            case '\uff1b':
		            case '\uff1c':
		            case '\uff1d':
		            case '\uff1e':
		            case '\uff3b':
		            case '\uff3d':
		            case '\uff5b':
		            case '\uff5c':
		            case '\uff5d':
		            case '\uff5e':
                    		// 括弧・記号類は回転して描画
                    		rsg.setColor(backcolor);
                    		rsg.fillRect(0,0,40,40);
                    		rsg.setFont(font);
                    		rsg.setColor(textcolor);
                    		rsg.drawChar(ch, 0,0, g.TOP | g.LEFT);
                    		GraphicsUtil.drawRegion(g, rs, 0, 0, w, lineh, 5, nextx, ysta, g.TOP | g.RIGHT);
                    		break;
  			            default://その他の全角文字はそのまま描画
                    		g.drawChar(ch, nextx-w, ysta, g.LEFT | g.TOP);
		            		break;
		            	}
					ysta+=font.charWidth(ch);
					}
				else{
					// 半角文字は回転して描画
                    rsg.setColor(backcolor);
                    rsg.fillRect(0,0,40,40);
                    rsg.setFont(font);
                    rsg.setColor(textcolor);
                    rsg.drawChar(ch, 0,0, g.TOP | g.LEFT);
                    GraphicsUtil.drawRegion(g, rs, 0, 0, w, lineh, 5, nextx, ysta, g.TOP | g.RIGHT);
					ysta+=font.charWidth(ch);
					}
				}
			}
		}


		switch(mode){
		case 0:
			modestr="";
			break;
		case 1:
			modestr=" marked ok";
			break;
		case 2:modestr="";
			break;
		case 3:
			modestr=" linenum?(jump) "+jumpline;
			break;
		case 4:
			modestr=" marknum?(jump)";
			break;
		case 5:
			modestr=" searching hit "+(searchhit+1);
			break;
		case 6:
			modestr=" searched to end";
			break;
		case 7:
			modestr=" searching..."+(searchhit+1);
			break;
		}
        //フッター描画
        g.setColor(0xbfbfbf);
        g.fillRect( 0,height-footheight, width , footheight );
		g.setFont(smallfont);
		g.setColor(0x000000);
		// The left footer shows characters per line by lines per screen plus the mode note; the
		// right footer shows the one-based top line over endline.
		g.drawString(maxwline+"*"+maxline+modestr,0,height,g.LEFT | g.BOTTOM);
		g.drawString((curline+1)+"/"+endline,width,height,g.RIGHT | g.BOTTOM);
    	}catch(Exception e){}
    }

	private Image rs;
	private Graphics rsg;

    /**
     * A held key repeats the press handling, so scrolling continues while the key is down.
     */
    public void keyRepeated(int i) {
		keyPressed(i);
    }

    public void keyPressed( int i ) {
		// In vertical mode the arrows are turned a quarter: left moves to the next line and right
		// to the previous one, while down and up page forward and back, which matches columns read
		// from right to left.
		i=sl.getMyGameAction(i);
		if(tategaki){
			switch(i){
			case Canvas.UP   : i=Canvas.LEFT;break;
			case Canvas.LEFT : i=Canvas.DOWN;break;
			case Canvas.RIGHT: i=Canvas.UP;break;
			case Canvas.DOWN : i=Canvas.RIGHT;break;
				default:
			}
		}

		switch(mode){
		// A key pressed after a mark confirmation or after a one-shot state first returns mode to
		// 0 and is then handled as a normal key.
		case 1:
			mode=2;
			/*fall*/
		case 2:
			mode=0;
			/*fall*/
		case 0:
			switch( i ){

			case Canvas.LEFT :
				// 前ページ移動
				if(curline<=0)return;
				if(curline<maxline)curline=0;
				else curline-=maxline;
				break;

			case Canvas.RIGHT:
				// 次ページ移動
				if(curline>endline-maxline*2){
					if(curline>endline-maxline)return;
					else{
						curline=endline-maxline+1;
					}
				}
				else curline+=maxline;
				break;

			case Canvas.UP:
				// 前行移動
				if(curline<=0)return;
				else curline--;
				break;

			// Moving down stops once the top line passes endline-maxline, so the last screen stays
			// full.
			case Canvas.DOWN:
				// 次行移動
				if(curline>endline-maxline)return;
				else curline++;
				break;
			case Canvas.KEY_POUND:
				// #=行マーク行ジャンプモード
				mode=4;
				break;
			case Canvas.KEY_STAR:
				// *=行ジャンプモード
				mode=3;break;
			// Keys 0-9 store the current top line in that mark slot and show " marked ok" until
			// the next key.
			case Canvas.KEY_NUM0:
				markedline[0]=curline;mode=1;break;
			case Canvas.KEY_NUM1:
				markedline[1]=curline;mode=1;break;
			case Canvas.KEY_NUM2:
				markedline[2]=curline;mode=1;break;
			case Canvas.KEY_NUM3:
				markedline[3]=curline;mode=1;break;
			case Canvas.KEY_NUM4:
				markedline[4]=curline;mode=1;break;
			case Canvas.KEY_NUM5:
				markedline[5]=curline;mode=1;break;
			case Canvas.KEY_NUM6:
				markedline[6]=curline;mode=1;break;
			case Canvas.KEY_NUM7:
				markedline[7]=curline;mode=1;break;
			case Canvas.KEY_NUM8:
				markedline[8]=curline;mode=1;break;
			case Canvas.KEY_NUM9:
				markedline[9]=curline;mode=1;break;

			default: return;
			}
			break;

		case 3://ジャンプ行数入力
			switch(i){
			// The typed digits form a one-based line number. FIRE clamps it to
			// 1..endline-maxline+1 and turns it into a zero-based top line; for example, 250 with
			// endline 100 and maxline 10 gives curline 90. Any other non-digit key cancels the
			// entry.
			case Canvas.FIRE:
				if(jumpline>endline-maxline) jumpline=endline-maxline+1;
				if(jumpline<=0)jumpline=1;
				curline=jumpline-1;
				jumpline=0;
				mode=2;
				break;
			// Further digits are ignored once the number already exceeds maxloadline.
			case Canvas.KEY_NUM0:if(jumpline>maxloadline)return;else jumpline=jumpline*10+0;break;
			case Canvas.KEY_NUM1:if(jumpline>maxloadline)return;else jumpline=jumpline*10+1;break;
			case Canvas.KEY_NUM2:if(jumpline>maxloadline)return;else jumpline=jumpline*10+2;break;
			case Canvas.KEY_NUM3:if(jumpline>maxloadline)return;else jumpline=jumpline*10+3;break;
			case Canvas.KEY_NUM4:if(jumpline>maxloadline)return;else jumpline=jumpline*10+4;break;
			case Canvas.KEY_NUM5:if(jumpline>maxloadline)return;else jumpline=jumpline*10+5;break;
			case Canvas.KEY_NUM6:if(jumpline>maxloadline)return;else jumpline=jumpline*10+6;break;
			case Canvas.KEY_NUM7:if(jumpline>maxloadline)return;else jumpline=jumpline*10+7;break;
			case Canvas.KEY_NUM8:if(jumpline>maxloadline)return;else jumpline=jumpline*10+8;break;
			case Canvas.KEY_NUM9:if(jumpline>maxloadline)return;else jumpline=jumpline*10+9;break;
			default:
				mode=2;break;
			}
			break;
		case 4://マーク行ジャンプ入力
			switch(i){
			case Canvas.KEY_NUM0:curline=markedline[0];break;
			case Canvas.KEY_NUM1:curline=markedline[1];break;
			case Canvas.KEY_NUM2:curline=markedline[2];break;
			case Canvas.KEY_NUM3:curline=markedline[3];break;
			case Canvas.KEY_NUM4:curline=markedline[4];break;
			case Canvas.KEY_NUM5:curline=markedline[5];break;
			case Canvas.KEY_NUM6:curline=markedline[6];break;
			case Canvas.KEY_NUM7:curline=markedline[7];break;
			case Canvas.KEY_NUM8:curline=markedline[8];break;
			case Canvas.KEY_NUM9:curline=markedline[9];break;
			default:break;
			}
			// Whether or not a digit was pressed, mark-jump mode ends after one key.
			mode=2;
			break;
		case 5://検索中ヒット表示
			// In hit mode FIRE resumes the search one line after the last hit. Mode 7 is set and a
			// repaint requested before the search runs; a miss switches to mode 6, and any other
			// key ends the search.
			searchhit++;
			if(i==Canvas.FIRE){
				mode=7;
				repaint();
				i=searchText(searchhit);
				if(i<0){
					mode=6;
					break;
				}
				else{
					mode=5;
					curline=i;
					searchhit=i;
					checkLineOver();
				}
			}
			else
				mode=0;
			break;
		case 6://検索末端到達表示
			// 先頭から再検索
			searchhit=-1;
			searchhit++;
			if(i==Canvas.FIRE){
				mode=7;
				repaint();
				i=searchText(searchhit);
				if(i<0){
					mode=6;
					break;
				}
				else{
					mode=5;
					curline=i;
					searchhit=i;
					checkLineOver();
				}
			}
			else
				mode=0;
			break;
		default:
			mode=0;
		}
		repaint();

    }

    /**
     * Releasing FIRE in normal mode opens the handset text input, filled with the previous term
     * and limited to maxwline characters, and then searches from the current top line. An
     * exception from the input or the search counts as a miss.
     */
    public void keyReleased(int i) {
		i=sl.getMyGameAction(i);
		if(mode==0 && i==Canvas.FIRE){
			try{
            searchtext=fep.getInputText(searchtext, 0, maxwline, false);
            mode=7;
            i=searchText(curline);
			}catch(Exception ei){i=-1;}
			if(i<0){
				mode=6;
				repaint();
				return;
			}
			else{
				mode=5;
				curline=i;
				searchhit=i;
				checkLineOver();
			}
			repaint();
		}
	}

	/**
	 * Commands are told apart by priority: 16 saves the view position and opens file selection, 17
	 * opens the settings screen. Both set mode 2, so the next key starts from normal mode.
	 */
	public void commandAction(Command c,Displayable d){
        mode=2;
		switch(c.getPriority()){
		case 16:
			sl.startSelect();
			saveViewState();
            Display.getDisplay(mld).setCurrent(sl);
		    blOff();
			break;
		case 17:
		    showConfig();
		    blOff();
			break;
		}
	}

	/**
	 * Clearing loadthread makes a running myrun return at its next per-line check. The loop then
	 * sleeps in 100 ms steps until that run's finally sets streamOK, so the old loader has stopped
	 * before the new one starts.
	 */
	public void loadFile(){
	  if(loadthread!=null){
	  	//前回スレッドフラグを破棄し完了を待つ
		loadthread=null;
        while (streamOK==false){
        	try{Thread.sleep(100);}
            catch(InterruptedException e){};
        }
      }

      // streamOK is cleared before the thread starts, so a later loadFile waits for this load.
      loadthread = new Thread(sl);
      loadthread.setPriority(Thread.MIN_PRIORITY);
      streamOK=false;
      loadthread.start();
      blOn();
      mode=2;
	}

	/**
	 * Reads the file in 8 KB chunks, decodes them as Shift_JIS and splits the text into lines no
	 * wider than lenow pixels, up to maxloadline lines. Text left over after each chunk is carried
	 * in `in` and joined to the next chunk. Any Throwable replaces body with a diagnostic page.
	 */
	public void myrun(){
		InputStream is=null;
		StorageConnection fc=null;
		Runtime rtime=Runtime.getRuntime();
		Thread mythread = Thread.currentThread();

		// Stays -1 if the failure comes before reading starts, and is shown as the error line on
		// the diagnostic page.
		int lineno=-1;


		try{
		body=null;
    	// The old array is dropped and garbage collection requested before the new one is
    	// allocated, so both are not held at once.
    	System.gc();
		body=new String[maxloadline+2];
		int p;

    	byte[] b = new byte[8192];

		String gotstr;

		StringBuffer in=new StringBuffer();
		int byteLen = 0;
        int shiftPos = 0;

        int i=0;
        int w=0;
        int lenow=0;
        int rest=0;
        int start=0;
        int sw=0;

		String str="";
		String str2="";
		w=font.stringWidth("あ");
		// lenow is the pixel length of one line: the screen width for horizontal text, or the
		// screen height minus the footer for vertical text.
		if(tategaki==false){
			lenow=width;
		}
		else{
			lenow=height-footheight;
		}

		lineno=0;

        fc = (StorageConnection)Connector.open("file://"+textfile, Connector.READ);
		is = fc.openInputStream();
		while (true) {
			// The read fills b after any byte carried at index 0.
			byteLen = is.read(b,shiftPos,b.length-shiftPos);
			if (byteLen<=0 || lineno>=maxloadline)break;

			p = shiftPos+byteLen-1;
			byte lastByte = b[p];
			// The loop steps over two-byte characters using the signed first-byte ranges -127..-97
			// and -32..-17. When it ends exactly on the last byte and that byte is a first byte,
			// the character is split across two reads.
			for (i = 0;i<p;i++) {
				if (((-127)<=b[i] && b[i]<=(-97)) || ((-32)<=b[i] && b[i]<=(-17))) {
					i++;
					continue;
				}
			}

			// 末尾がSJISの1バイト目なら次回の読み込みに持ち越す
			if(i == p && (((-127)<=lastByte && lastByte<=(-97)) ||
					((-32)<=lastByte && lastByte<=(-17)))){
				// Everything except the dangling first byte is decoded, and that byte moves to
				// b[0] so the next read completes the character.
				in.append(new String(b,0,shiftPos+byteLen-1,"SJIS"));
				b[0]=lastByte;
				shiftPos=1;
 			}
			else{
				in.append(new String(b,0,shiftPos+byteLen,"SJIS"));
				shiftPos=0;
			}

			str=in.toString();

			// strを画面幅で行に分割しbody[lineno]へ格納
			while (true) {
				if(lineno>=maxloadline)break;
				if(mythread!=loadthread)return;
				// Every 500 lines, if the reader's screen lies above the loaded part, endline is
				// published and a repaint requested, so reading can begin before the load ends.
				if(lineno%500==0 && curline+maxline<lineno){
					endline = lineno;
					repaint();
				}

				// Each line is cut from a window of at most 4*maxwline+2 pending characters.
				if(str.length()>4*maxwline+2) str2=str.substring(0,4*maxwline+2);
			    else str2=str;
					i=str2.indexOf('\n');
					if(i<0){
						// Text that has no newline and fits on one line stays pending and is
						// joined to the next chunk; at end of file it becomes the last line.
						if(str2.length()<=maxwline*2+1 && font.stringWidth(str2)<=lenow){
							// 改行が無く1行に収まる残りは次の読み込みと連結する
							break;
						}
						rest=lenow;
						start=0;
						p=maxwline+1;
						// With lenow 240 and w 12, maxwline is 20 and p starts at 21; 21
						// full-width characters measure 252 > 240, so 20 are kept. For 6-pixel
						// half-width text, p grows 21, 31, 36, 39, 40, 41 while rest shrinks 114,
						// 54, 24, 6, 0, and the cut keeps 40 characters.
						do{
							sw=font.substringWidth(str2,start, p-start);//未判定部分の幅
							if(sw>rest){
								body[lineno]=str2.substring(0,p-1);
								str=str.substring(p-1);
								break;
							}
							rest-=sw;
							start=p;
							p=p+1+rest/w;
						}while(true);
					}
					else{
						// When the window holds a newline, the text before it becomes one line if
						// it fits and the newline is consumed; with paragraphenter on, an empty
						// line follows if there is room.
						gotstr=str2.substring(0,i);//改行手前まで
						if(font.stringWidth(gotstr)<=lenow){body[lineno]=gotstr;
							str=str.substring(i+1);
							if(paragraphenter && lineno+1<maxloadline)body[++lineno]="";
						}
						else{
							// A line that is too wide before the newline is wrapped the same way.
							// The cut is taken from str, so the rest of that line, newline
							// included, stays pending for the next pass.
							rest=lenow;
							start=0;
							p=maxwline+1;
							do{
								sw=font.substringWidth(gotstr,start, p-start);//未判定部分の幅
								if(sw>rest){body[lineno]=gotstr.substring(0,p-1);
									str=str.substring(p-1);
									break;
								}
								rest-=sw;
								start=p;
								p=p+1+rest/w;
							}while(true);
						}
					}
					lineno++;
			}
			in=new StringBuffer(str);//残り文字列を次の読み込みに持ち越す
		}

		// The overflow notice or the final leftover text goes in the last text slot, and "[EOF]"
		// goes after it; endline then points at "[EOF]".
		if(lineno>=maxloadline)
			body[lineno]="===設定行数超え===";
		else{
			body[lineno]=in.toString();
		}
			lineno++;
			body[lineno]="[EOF]";

		is.close(); is = null;
		fc.close(); fc = null;
		endline=lineno;
		// Also pulls a curline restored from the settings back inside the new text length.
		checkLineOver();

      }catch(Throwable t){
      	// On error the loaded text is released and replaced by a 32-line page showing the
      	// exception, line count, line height and memory figures. lastopen is cleared and saved, so
      	// the next start does not reopen this file automatically.
      	System.gc();
      	long prec;
      	prec=rtime.freeMemory();
      	body=null;
      	System.gc();
      	body=new String[32];
      	System.gc();
		curline=0;
		endline=12;
		lastopen=false;
		body[0]="アプリ内部エラー";
		body[1]="以下の情報とファイルを";
		body[2]="送ってもらうとバグ修正に";
		body[3]="役立てるかもしれません";
		body[4]="例外名: "+t;
		body[8]="エラー行: "+lineno;
		body[9]="行間設定: "+lineh;
		body[10]="フリーメモリ: "+prec;
		body[11]="全メモリ: "+rtime.totalMemory();
      	try{
      	// These lines sit in their own try, so a failure here still leaves the other diagnostic
      	// lines in place.
      	body[5]=t.getMessage();
		body[6]="機種名: "+System.getProperty("Platform");
		body[7]="ファイル: "+textfile;
      	}catch(Throwable e){}
		saveConfig();
      }
      finally{
      	// The streams are closed and a repaint requested first; streamOK is set last, which
      	// releases loadFile's wait.
      	try{if (is != null){is.close(); is = null;}}catch(Exception e){};
      	try{if (fc != null){fc.close(); fc = null;}}catch(Exception e){};
		repaint();
      	streamOK=true;
      }
	}

	  /**
	   * If the screen would run past endline, the top line is pulled back to endline-maxline+1;
	   * for example, endline 100, maxline 10 and curline 95 give 91. Marks greater than
	   * endline+maxline-1 are reset to 0.
	   */
	  private void checkLineOver(){
		if(endline>maxline && endline<curline+maxline+1)curline=endline-maxline+1;
		if(maxloadline<1000 || maxloadline>99999)maxloadline=3999;
		for(int i=9;i>=0;i--){
			if(endline<markedline[i]-maxline+1)markedline[i]=0;
		}
	}

	/**
	 * Records: 1-10 marks, 11 top line, 12 line height, 13 font size, 14 file path, 15
	 * paragraphenter, 16 lastopen, 17 maxloadline, 18-21 history paths, 22-61 history marks, 62-65
	 * history top lines, 66 keepbl, 67 text colour, 68 background, 69 tategaki, 70 editmaxsize.
	 * Flags are stored as "Y" or "N" and ints as 4 bytes. A store without exactly 70 records is
	 * rebuilt with defaults, and the constructor values are kept.
	 */
	private void loadConfig()
    {
    	// 視聴中ファイル前回表示状態を読み込み
    	try{
		RecordStore recordStore = RecordStore.openRecordStore("conf", true);
		if(recordStore.getNumRecords()==70){
			lastopen=loadYN(recordStore,16);
			paragraphenter=loadYN(recordStore,15);

			keepbl=loadYN(recordStore,66);
			tategaki=loadYN(recordStore,69);

			lineh=getIntValue(recordStore,12);
			maxloadline=getIntValue(recordStore,17);
			font=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, getIntValue(recordStore,13));
			textcolor=getIntValue(recordStore,67);
			backcolor=getIntValue(recordStore,68);
			editmaxsize=getIntValue(recordStore,70);

			if(editmaxsize==1000)editmaxsize=10240;

			curline=getIntValue(recordStore,11);
			textfile=(new String(recordStore.getRecord(14)));
			curline_h[0]=getIntValue(recordStore,62);
			curline_h[1]=getIntValue(recordStore,63);
			curline_h[2]=getIntValue(recordStore,64);
			curline_h[3]=getIntValue(recordStore,65);

			textfile_h[0] = (new String(recordStore.getRecord(18)));
			textfile_h[1] = (new String(recordStore.getRecord(19)));
			textfile_h[2] = (new String(recordStore.getRecord(20)));
			textfile_h[3] = (new String(recordStore.getRecord(21)));

			for(int i=10;i>0;i--){
				markedline[i-1]=getIntValue(recordStore,i);
			}
			for(int j=3; j>=0; j--){
				for(int i=10;i>0;i--){
					markedline_h[j][i-1]=getIntValue(recordStore,21+10*j+i);
				}
			}

			recordStore.closeRecordStore();
		}
		else{
			recordStore.closeRecordStore();
			RecordStore.deleteRecordStore("conf");
			recordStore = RecordStore.openRecordStore("conf", true);
      		// Every record is first created holding "N", so each flag starts off; the int and path
      		// records are overwritten afterwards.
      		byte[] recData = new String("N").getBytes();
		  	for(int i=70;i>0;i--){
		 		recordStore.addRecord(recData, 0, recData.length);
	      	}
			for(int i=10;i>0;i--){
				addIntValue(recordStore,i,0);//markedset
	      	}
			addIntValue(recordStore,11,0);//cur
			// 2 is below any font height, so when this value is read back, the check after the try
			// resets lineh to the font height plus 2.
			addIntValue(recordStore,12,2);//lineh
			addIntValue(recordStore,13,Font.SIZE_SMALL);//fontsize
			addIntValue(recordStore,17,maxloadline);
			addIntValue(recordStore,67,textcolor);
			addIntValue(recordStore,68,backcolor);
			addIntValue(recordStore,70,editmaxsize);
			// The history marks and top lines start at maxloadline.
			for(int i=22;i<=65;i++){
				addIntValue(recordStore,i,maxloadline);//履歴のマーク行と現在行
	      	}
			byte[] rec = textfile.getBytes();
			recordStore.setRecord( 14, rec, 0, rec.length ) ;
			recordStore.setRecord( 18, rec, 0, rec.length ) ;
			recordStore.setRecord( 19, rec, 0, rec.length ) ;
			recordStore.setRecord( 20, rec, 0, rec.length ) ;
			recordStore.setRecord( 21, rec, 0, rec.length ) ;
			recordStore.closeRecordStore();
		}
      	}catch(Exception e){}

		// A line height smaller than the font, or larger than the screen height plus 9, falls back
		// to the font height plus 2.
		if(lineh<font.getHeight()||lineh>9+getHeight()){
			lineh=2+font.getHeight();
		}
    }

	/**
	 * Little-endian: bytes {0x10,0x27,0,0} give 0x2710, which is 10000. The record must hold at
	 * least 4 bytes.
	 */
	private int getIntValue(RecordStore rs, int rno) throws Exception {
		byte[] recData = rs.getRecord(rno);
		return (((((0xff & recData[3]) << 8)
				| (0xff & recData[2])) << 8)
				| (0xff & recData[1])) << 8
				| (0xff & recData[0]);
	}

	/**
	 * Overwrites record rno in place with the low byte first, which matches getIntValue.
	 */
	private void addIntValue(RecordStore rs, int rno, int value) throws Exception {
		byte[] recData = new byte[4];
		recData[0] = (byte) value;
		recData[1] = (byte) (value >>= 8);
		recData[2] = (byte) (value >>= 8);
		recData[3] = (byte) (value >>= 8);
		rs.setRecord(rno, recData, 0, recData.length);
	}

	private void saveYN(RecordStore recordStore, int rno, boolean YN) throws Exception {
		byte[] rec2;
		if(YN)rec2 = new String("Y").getBytes();
		else  rec2 = new String("N").getBytes();
		recordStore.setRecord( rno, rec2, 0, rec2.length ) ;
	}
	/**
	 * Only an exact "Y" reads as true.
	 */
	private boolean loadYN(RecordStore rs, int rno) throws Exception {
		if(new String(rs.getRecord(rno)).equals("Y")) return true;
		else return false;
	}
	/**
	 * True only when lastopen is set, the path ends in .txt or .TXT, and the file exists; any
	 * exception gives false.
	 */
	private boolean isLastOpen(){
		if(lastopen){
			if(textfile.endsWith(".txt")||textfile.endsWith(".TXT")){
				try{
					StorageConnection f=(StorageConnection) Connector.open("file://"+textfile, Connector.READ);
					if(f.exists()){
						return true;
					}
					else return false;
				}
				catch(Exception e){}
				return false;
			}
			else return false;

		}
		else{
			return false;
		}
	}

	/**
	 * Writes every setting using loadConfig's numbering. The store is opened without being
	 * created, and any failure is dropped silently.
	 */
	public void saveConfig(){
    // 視聴中ファイル前回表示状態を保存
		try{
		RecordStore recordStore = RecordStore.openRecordStore("conf", false);

		addIntValue(recordStore,12,lineh);
		addIntValue(recordStore,13,font.getSize());
		addIntValue(recordStore,17,maxloadline);
		addIntValue(recordStore,67,textcolor);
		addIntValue(recordStore,68,backcolor);
		addIntValue(recordStore,70,editmaxsize);
		saveYN(recordStore,15,paragraphenter);
		saveYN(recordStore,66,keepbl);
		saveYN(recordStore,69,tategaki);

		for(int i=10;i>0;i--)
			addIntValue(recordStore,i,markedline[i-1]);
		for(int j=3; j>=0; j--){
			for(int i=10;i>0;i--){
				addIntValue(recordStore,21+10*j+i, markedline_h[j][i-1]);
			}
		}

		addIntValue(recordStore,11,curline);
		addIntValue(recordStore,62,curline_h[0]);
		addIntValue(recordStore,63,curline_h[1]);
		addIntValue(recordStore,64,curline_h[2]);
		addIntValue(recordStore,65,curline_h[3]);

		byte[] rec = textfile.getBytes();
		recordStore.setRecord( 14, rec, 0, rec.length ) ;
		rec = textfile_h[0].getBytes();
		recordStore.setRecord( 18, rec, 0, rec.length ) ;
		rec = textfile_h[1].getBytes();
		recordStore.setRecord( 19, rec, 0, rec.length ) ;
		rec = textfile_h[2].getBytes();
		recordStore.setRecord( 20, rec, 0, rec.length ) ;
		rec = textfile_h[3].getBytes();
		recordStore.setRecord( 21, rec, 0, rec.length ) ;


		saveYN(recordStore,16,lastopen);
		recordStore.closeRecordStore();
		}catch(Exception e){}
	}

	/**
	 * Resets the marks, position, mode, typed jump number and text length before a new file is
	 * shown.
	 */
	public void clearLine(){
		for(int i=9;i>=0;i--)
			markedline[i]=0;
		curline=0;
		mode=0;
		jumpline=0;
		endline=0;
	}
	/**
	 * Horizontal example: height 240, font height 12, footer 13 and lineh 14 give 1+(240-12-13)/14
	 * = 16. Vertical mode uses the width for the column count and the height minus the footer for
	 * line length. This has to be called again after the font, line height or direction changes.
	 */
	public void setMaxline(){
		if(tategaki==false){
			maxline=1+ (height-font.getHeight()-footheight) / lineh ;
    		maxwline=width/font.stringWidth("あ");
		}
		else{
			maxline=1+ (width-font.getHeight()) / lineh ;
		    maxwline=(height-footheight)/font.stringWidth("あ");
		}
	}

	private void showConfig(){
		conf.init();
        Display.getDisplay(mld).setCurrent(conf);
	}

	/**
	 * A lighter save that writes only the marks, the top line and the reopen flag.
	 */
	public void saveViewState(){
    // 視聴中ファイル前回表示状態を保存
		try{
		RecordStore recordStore = RecordStore.openRecordStore("conf", false);
		for(int i=10;i>0;i--)
			addIntValue(recordStore,i,markedline[i-1]);
		addIntValue(recordStore,11,curline);
		saveYN(recordStore,16,lastopen);
		recordStore.closeRecordStore();
		}catch(Exception e){}
	}

	/**
	 * Acts only when keepbl is set; device-control errors are ignored.
	 */
	public void blOn() {
		if(keepbl==false) return;
		try{DeviceControl.getDefaultDeviceControl().setDeviceActive(5,true);}
		catch(Exception e){}
	}
	private void blOff() {
		if(keepbl==false) return;
		try{DeviceControl.getDefaultDeviceControl().setDeviceActive(5,false);}
		catch(Exception e){}
	}

	// start行目から検索語を探し、見つかった行を返す(無ければ-1)
	private int searchText(int start){
		int ii=-1;
		if(searchtext==null || searchtext.equals(""))return ii;
		char c=searchtext.charAt(0);
		int len=searchtext.length();
		int size;
		boolean flg;
		int i,j;
		int k;
		int p;
		for(i=start;i<endline;i++){
			for(p=body[i].indexOf(c);p>=0;p=body[i].indexOf(c,p+1)){
			    for(k=1,j=i,size=body[j].length(),flg=false,ii=p+1; k<len;k++,ii++){
			    	while(ii>=size){
			    		j++;
			    		size=body[j].length();
			    		ii=0;
			    	}
			        if(searchtext.charAt(k)!=body[j].charAt(ii)){
				        flg=true;
				        break;
			        }
			    }
			    if(flg==false)return i;
			}
		// Every 500 lines scanned, the position is stored in searchhit and a repaint requested, so
		// the "searching..." footer shows progress.
		if(i-searchhit>=500){
			searchhit=i;
			repaint();
		}
		}
			return -1;
	}
}
