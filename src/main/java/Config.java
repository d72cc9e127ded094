/*
 * Lets the user view and change the reader's settings and write them back to the shared view
 * object. init copies the view's current values into private working fields, splitting packed
 * colours into channels and the line height into spacing. Key handlers change only those working
 * fields, and paint redraws the list from them. On OK, commandAction checks the colours, then
 * fixConfig writes the fields back to the view, the view saves its settings and reloads the file.
 * CANCEL returns to the view without writing anything back.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

//	Configクラス行間指定など
public class Config extends Canvas implements CommandListener {
    private view mainView;	//参照用クラス変数

    /**
     * Each index here is the case number used by getSetting, keyPressed and keyReleased, so
     * reordering entries means renumbering all three switches. Index 15 is the reset row, and the
     * header counter shows list.length-1 as its maximum.
     */
    private static final String list[] = {			//メニュー項目
            "行間(0-9)",				// 0
            "フォントサイズ", 			// 1
            "縦表示に変更",			// 2
            "改行箇所に空行挿入",		// 3
            "常時バックライト",		// 4
            "最大読込行(1千-10万)",		// 5
            "最大編集可文字数(10-120KB)",// 6
            "文字色のR(0-255)",			// 7
            "文字色のG(0-255)",			// 8
            "文字色のB(0-255)",			// 9
            "背景色のR(0-255)",			// 10
            "背景色のG(0-255)",			// 11
            "背景色のB(0-255)",			// 12
            "空メモリ(変更不可)",		// 13
            "総メモリ(変更不可)",		// 14
    "初期値に戻す"}; 			// 15
    private static final String fontstring[] = {"SMALL(小)", "MEDIUM(中)", "LARGE(大)"};

    /**
     * Index in list of the highlighted row; it stays between 0 and list.length-1 because UP and
     * DOWN stop at the ends.
     */
    private int currentFocus; 			// 選択中の項目
    /**
     * Index in list of the top visible row; paint draws from here downward.
     */
    private int currentDisplay;			// 表示中の項目

    private long memorysize;
    private long totalmemorysize;
    /**
     * Holds only the spacing added to the font height, not the full row height; fixConfig adds the
     * chosen font's height back.
     */
    private int lineh; 					// 設定中。行高設定
    private int fontsize;				// 設定中。フォントサイズ。0:SMALL 1:MEDIUM 2:LARGE
    private int maxloadline;			// 設定中。最大読込行 1000-99999
    /**
     * Kept in units of 1024 characters so it can step by 1 between 10 and 120; fixConfig
     * multiplies it by 1024.
     */
    private int editmaxsize;			// 設定中。編集時最大文字数/1024
    private int backcolor_r; 			// 設定中。背景・文字色
    private int backcolor_g;
    private int backcolor_b;
    private int textcolor_r;
    private int textcolor_g;
    private int textcolor_b;
    private boolean paragraphenter; 	// 設定中。段落改行
    private boolean keepbl;				// 設定中。常時バックライト
    private boolean tategaki;			// 設定中。縦表示

    // コンストラクタ
    public Config(view mainView) {
        super();
        this.mainView = mainView;
        currentDisplay = 0;
        currentFocus = 0;

        // Total memory is read once here, while free memory is reread on every init call.
        totalmemorysize = Runtime.getRuntime().totalMemory();	//最大メモリ

        //コマンドの設定
        this.addCommand(new Command("OK", Command.SCREEN, 19));	// 選択ボタン
        this.addCommand(new Command("CANCEL", Command.SCREEN, 18));  //キャンセル

        //リスナー
        this.setCommandListener(this);
    }
    // コンストラクタここまで

    public void init(){	//ユーザ設定変更後用

        memorysize = Runtime.getRuntime().freeMemory();		//空きメモリ

        //設定反映
        lineh = mainView.lineh -  mainView.font.getHeight();
        maxloadline = mainView.maxloadline;
        paragraphenter = mainView.paragraphenter;
        keepbl = mainView.keepbl;
        editmaxsize = mainView.editmaxsize/1024;
        tategaki = mainView.tategaki;

        // Splits the packed 0xRRGGBB value into channels. For example, 3368601 (0x336699) gives
        // blue 3368601%256=153, green 13158%256=102 and red 51.
        backcolor_b = (mainView.backcolor % 256);
        backcolor_g = (mainView.backcolor / 256 % 256);
        backcolor_r = (mainView.backcolor / 256 / 256 % 256);
        textcolor_b = (mainView.textcolor % 256);
        textcolor_g = (mainView.textcolor / 256 % 256);
        textcolor_r = (mainView.textcolor / 256 / 256 % 256);
        // Maps the view font's size constant to the index used by fontstring and fixConfig,
        // treating any size other than medium or large as 0.
        switch (mainView.font.getSize()){
            case Font.SIZE_MEDIUM:
                fontsize = 1;
                break;
            case Font.SIZE_LARGE:
                fontsize = 2;
                break;
            default: //case Font.SIZE_SMALL:
                fontsize = 0;
                break;
        }
    }
    // リスト反映ここまで

    public void paint(Graphics g) {
        g.setFont(mainView.smallfont);

        //背景描画
        g.setColor(mainView.backcolor);
        g.fillRect(0,0,mainView.width,mainView.height);

        // スクロール位置フォーカスの色
        g.setColor(16743551);
        // Row 0 is the title bar, so the highlighted row's y is (focus - top + 1) rows down. With
        // focus 5 and top 3 it starts at 3*footheight.
        g.fillRect(0,(currentFocus - currentDisplay)*mainView.footheight+mainView.footheight,
                mainView.width, mainView.footheight);
        //逆転色
        g.setColor(12566463);
        g.fillRect(0,0,mainView.width,mainView.footheight);
        g.setColor(0);


        g.drawString("設定画面", 0, 0, Graphics.TOP | Graphics.LEFT);
        // Shows the focused index over the last index, for example 5/15.
        g.drawString(currentFocus + "/" + (list.length-1), mainView.width, 0,
                Graphics.TOP | Graphics.RIGHT);

        g.setColor(mainView.textcolor);	//文字列

        // Draws at most maxlinesmall rows, starting at currentDisplay, with the label on the left
        // and the value from getSetting right-aligned on the same row.
        for (int i = 0; i < list.length && i < mainView.maxlinesmall; i++) {
            g.drawString(list[i + currentDisplay], 0, i * mainView.footheight + mainView.footheight, Graphics.TOP | Graphics.LEFT);
            //値描画
            g.drawString(getSetting(i + currentDisplay), mainView.width, i * mainView.footheight + mainView.footheight, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Held keys repeat the press action, so values keep stepping while a direction is held.
     */
    public void keyRepeated(int keyCode){
        keyPressed(keyCode);
    }

    public void keyPressed(int keyCode) {
        // Each branch that changes nothing returns early, so repaint runs only after a real
        // change.
        switch(mainView.sl.getMyGameAction(keyCode)){
            case (Canvas.UP):
                // 1項目選択を上に
                if (currentFocus >= 1) {
                    currentFocus--;
                    if(!isFocusDisplay()){
                        // Moving above the window makes the focused row the new top row.
                        currentDisplay = currentFocus;
                    }
                }else{
                    return;
                }
                break;
            case (Canvas.DOWN):
                // 1項目選択を下に
                if (currentFocus < (list.length - 1)) {
                    currentFocus++;
                    if(!isFocusDisplay()){
                        // Moving below the window makes the focused row the bottom row. With 8
                        // visible rows, moving focus to 8 sets the top to 8-8+1=1, showing rows 1
                        // to 8.
                        currentDisplay = currentFocus - mainView.maxlinesmall + 1;
                    }
                }else{
                    return;
                }
                break;
            case (Canvas.LEFT):
                //選択を変更
                switch(currentFocus){
                    case(0):
                        // Adding 9 modulo 10 steps down and wraps 0 to 9; the font line below
                        // wraps the same way using +2 modulo 3.
                        lineh = (lineh + 9) % 10;
                        break;
                    case(1):
                        fontsize = (fontsize + 2) % 3;
                        break;
                    case(2):	//tategaki
                        tategaki = !tategaki;
                        break;
                    case(3):	//段落改行
                        paragraphenter = !paragraphenter;
                        break;
                    case(4): 	//常時バックライト
                        keepbl = !keepbl;
                        break;
                    case(6): 	//最大編集可バイト
                        // Stepping down from 10 wraps to 120, the mirror of the RIGHT branch,
                        // which wraps 120 to 10.
                        if(editmaxsize <= 10){ //10-120kb
                            editmaxsize = 120;
                        }else{
                            editmaxsize--;
                        }
                        break;
                    default:
                        return;
                }//内側switch終わり
                break;
            case (Canvas.RIGHT):
            case (Canvas.FIRE):
                //選択を変更
                switch(currentFocus){
                    case(0):
                        lineh = (lineh + 1) % 10;
                        break;
                    case(1): //font
                        fontsize = (fontsize + 1) % 3;
                        break;
                    case(2):	//tategaki
                        tategaki = !tategaki;
                        break;
                    case(3):	//段落改行
                        paragraphenter = !paragraphenter;
                        break;
                    case(4): 	//常時バックライト
                        keepbl = !keepbl;
                        break;
                    case(6): 	//最大編集可バイト
                        if(editmaxsize >= 120){ //10-120kb
                            editmaxsize = 10;
                        }else{
                            editmaxsize++;
                        }
                        break;
                    // Reset runs only on RIGHT or FIRE; LEFT on row 15 falls to the default and
                    // returns. The free and total memory readings are left as they are.
                    case(15):
                        lineh = 2;
                        maxloadline = 3999;
                        tategaki = false;
                        keepbl = false;
                        paragraphenter = false;

                        backcolor_r = 0xff;
                        backcolor_g = 0xff;
                        backcolor_b = 0xff;
                        textcolor_r = 0;
                        textcolor_g = 0;
                        textcolor_b = 0;

                        fontsize = 0;
                        editmaxsize = 0xa;
                        break;
                    default:
                        return;
                }//内側switch終わり
                break;
            default:
                return;
        }//switch終わり
        this.repaint();
    }

    public void keyReleased(int keyCode){

        // Rows 5 and 7–12 take typed numbers, so the input prompt opens on key release rather than
        // on press, and the press handler ignores these rows.
        switch (mainView.sl.getMyGameAction(keyCode)) {
            case (Canvas.RIGHT):
            case (Canvas.FIRE):
                switch (currentFocus){
                    case(5): //max loadline
                        try{
                            // Any value outside 1000–99999, and any text that fails to parse,
                            // becomes 3999. For example, entering 500 stores 3999.
                            maxloadline = Integer.parseInt(mainView.fep.getInputText(maxloadline + "", 2, 5, false));
                            if(maxloadline < 1000 || maxloadline >= 100000){
                                maxloadline = 3999;
                            }
                        }catch(Exception e){
                            maxloadline = 3999;
                        }
                        break;
                    case(7): //色 文字色って入れたいな。
                        textcolor_r = getInputColor(textcolor_r);
                        break;
                    case(8):
                        textcolor_g = getInputColor(textcolor_g);
                        break;
                    case(9):
                        textcolor_b = getInputColor(textcolor_b);
                        break;
                    case(10): //背景色
                        backcolor_r = getInputColor(backcolor_r);
                        break;
                    case(11):
                        backcolor_g = getInputColor(backcolor_g);
                        break;
                    case(12):
                        backcolor_b = getInputColor(backcolor_b);
                        break;
                    default:
                        return;
                }
                break;
            default:
                return;
        }
        this.repaint();
    }

    public void commandAction(Command com, Displayable dis) {
        List lt;

        // Selecting the item in the colour warning list sends SELECT_COMMAND, which skips this
        // switch and commits the reset colours below. Commands are told apart by their priority,
        // 18 or 19.
        if( com != List.SELECT_COMMAND ){
            switch(com.getPriority()){
                case (18): //cancel
                    Display.getDisplay(mainView.mld).setCurrent(mainView);
                    mainView.blOn();
                    return;
                case (19): // 設定反映
                    if(checkColor()){
                        // When the colours are too close, the warning list is shown and the
                        // working colours are reset to black on white, but nothing is committed
                        // until the user selects the list item.
                        lt = new List("文字と背景の色が近いので初期色に設定します",List.IMPLICIT);
                        lt.append("えーー残念。", null);
                        lt.setCommandListener(this);
                        Display.getDisplay(mainView.mld).setCurrent(lt);
                        textcolor_r = 0;
                        textcolor_g = 0;
                        textcolor_b = 0;
                        backcolor_r = 0xff;
                        backcolor_g = 0xff;
                        backcolor_b = 0xff;
                        return;
                    }
                    break;
                default:
                    return;
            }
        }
        // fixConfig must run before saveConfig so that the new values are the ones saved, and
        // loadFile then rereads the file with them.
        this.fixConfig(); //設定反映
        mainView.saveConfig();  //設定ファイル保存
        mainView.loadFile();
        Display.getDisplay(mainView.mld).setCurrent(mainView);
        return;
    }
    // コマンド終わり

    private boolean isFocusDisplay(){
        // True when the focus falls in the visible window [currentDisplay,
        // currentDisplay+maxlinesmall-1].
        if( currentDisplay <= currentFocus && (currentDisplay + mainView.maxlinesmall - 1) >= currentFocus){
            return true;
        }
        return false;
    }

    private void fixConfig(){ //設定をviewに反映
        mainView.maxloadline = maxloadline;
        mainView.paragraphenter = paragraphenter;
        mainView.keepbl = keepbl;
        mainView.tategaki = tategaki;
        mainView.editmaxsize = editmaxsize*1024;

        // Packs the channels back into 0xRRGGBB, the inverse of the split in init.
        mainView.textcolor = (textcolor_r * 256 + textcolor_g)*256 + textcolor_b;
        mainView.backcolor = (backcolor_r * 256 + backcolor_g)*256 + backcolor_b;

        switch(fontsize){
            case(1): //medium
                mainView.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                break;
            case(2): //large
                mainView.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
                break;
            default: //default:small
                mainView.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                break;
        }
        // The new row height is the stored spacing plus the height of the font just chosen. For
        // example, a spacing of 2 with a 16-pixel font gives 18.
        mainView.lineh = lineh + mainView.font.getHeight();
        // Runs after lineh and font are set, because the view's visible line count depends on
        // both.
        mainView.setMaxline();
    }

    /**
     * Returns the right-hand text for one row; an index outside 0–15 yields a fixed placeholder
     * string.
     */
    private String getSetting(int index){
        String rv;
        switch (index){
            case (0): //行間
                rv = lineh + "";
                break;
            case (1): //フォントサイズ
                rv = fontstring[fontsize];
                break;
            case (2): //縦表示
                rv = getYN(tategaki);
                break;
            case (3): //段落改行
                rv = getYN(paragraphenter);
                break;
            case (4): //常時バックライト
                rv = getYN(keepbl);
                break;
            case (5): //最大読み込み行数
                rv = maxloadline + "";
                break;
            case (6): //最大編集可バイト
                rv = editmaxsize + "";
                break;
            case (7): //色テスト R
                rv = textcolor_r + "";
                break;
            case (8): //色テスト G
                rv = textcolor_g + "";
                break;
            case (9): //色テスト B
                rv = textcolor_b + "";
                break;
            case (10): //色テスト R
                rv = backcolor_r + "";
                break;
            case (11): //色テスト G
                rv = backcolor_g + "";
                break;
            case (12): //色テスト B
                rv = backcolor_b + "";
                break;
            case (13): // 空きメモリ
                rv = memorysize + "";
                break;
            case (14): //総メモリ
                rv = totalmemorysize + "";
                break;
            case (15): //実行
                rv = "実行!";
                break;
            default:
                rv = "nullpo";
        }
        return rv;
    }

    private String getYN(boolean b){
        if(b){
            return "はい";
        }else{
            return "いいえ";
        }
    }

    /**
     * Prompts with the current value and keeps that value if the text fails to parse or falls
     * outside 0–255. For example, typing 300 leaves the channel unchanged.
     */
    private int getInputColor(int color){
        int rv = color;
        try{
            rv = Integer.parseInt(mainView.fep.getInputText(color + "", 2, 3, false));
            if(rv < 0 || rv > 255){
                rv = color;
            }
        }catch(Exception e){
            rv = color;
        }
        return rv;
    }

    // 文字色と背景色が近すぎるか
    private boolean checkColor(){
        // Sums the per-channel differences. For example, black text on (20,20,20) gives 60, which
        // is below 64, so the colours count as too close.
        if(Math.abs(textcolor_r - backcolor_r) + Math.abs(textcolor_g - backcolor_g) + Math.abs(textcolor_b - backcolor_b) < 64){
            return true;
        }else{
            return false;
        }
    }

} //コンフィグクラス おしまい
