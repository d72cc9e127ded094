/*
 * Loads a file into a TextBox for editing and writes it back on request. openFile reads the file
 * in 8192-byte chunks and decodes it as Shift_JIS, carrying a split two-byte character over to the
 * next chunk, and marks an error instead of loading if the file is too large. Saving runs on a
 * separate thread through run. commandAction handles the save and quit commands and the quit
 * menu's choices, and the haveerror flag set by a failed load or save blocks all later saves.
 */
import com.j_phone.io.StorageConnection;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

//	Editクラス テキスト編集・保存
public class Edit implements CommandListener, Runnable{
    private view mainView;	//参照用クラス変数
    private String filename;
    /**
     * Set when loading or saving fails; it blocks both save paths in commandAction until the next
     * openFile.
     */
    private boolean haveerror;
    private boolean saving;
    /**
     * When true, a finished save leaves the editor for the list screen instead of showing a
     * confirmation alert.
     */
    private boolean backselect;

    public TextBox textBox;

    // コンストラクタ
    public Edit(view mainView) {
        super();
        // Capacity is the byte limit plus 1024 characters of headroom for edits; openFile resizes
        // the box if the limit has since changed.
        textBox = new TextBox("決定で編集開始", "", mainView.editmaxsize + 1024, TextField.ANY);
        this.mainView = mainView;

        //コマンドの設定
        textBox.addCommand(new Command("save",  Command.SCREEN, 25));
        textBox.addCommand(new Command("quit", Command.SCREEN, 26));

        //リスナー
        textBox.setCommandListener(this);

        backselect = false;
        saving = false;
        haveerror = false;
    }

    public void openFile(String filename){
        this.filename = filename;
        backselect = false;
        saving = false;
        haveerror = false;
        StorageConnection con = null;
        InputStream is = null;

        Display.getDisplay(mainView.mld).setCurrent(textBox);

        try{
            byte[] b = new byte[8192];
            int len;
            int cl = 0; //currentlength
            int tl = 0; //totallength
            byte lastbyte;

            StringBuffer sb = new StringBuffer();
            System.gc();
            if(textBox.getMaxSize() != mainView.editmaxsize + 1024){
                textBox.setMaxSize(mainView.editmaxsize + 1024);
            }

            con = (StorageConnection)Connector.open("file://" + filename,Connector.READ);
            is = con.openInputStream();
            // When a lead byte was carried over, reading starts at offset 1 so the carried byte
            // comes first. The total only counts newly read bytes.
            while((len = is.read(b, cl, b.length - cl)) > 0){ //-1が返ればEOF
                tl += len;
                // Files larger than the limit become a load error, which sets haveerror and so
                // blocks saving.
                if(tl > mainView.editmaxsize){
                    throw new Exception("最大編集文字数越え" + tl);
                }
                // After this, len is the index of the last valid byte in the buffer, not a count.
                len = len + cl - 1;
                lastbyte = b[len];
                int i;
                for(i = 0; i < len; i++){
                    // These ranges are the Shift_JIS lead bytes 0x81–0x9F and 0xE0–0xEF; the extra
                    // increment skips the trail byte that follows each one.
                    if(-127 <= b[i] && b[i] <= -97 || -32 <= b[i] && b[i] <= -17){
                        i++;
                    }
                }
                // If the scan stops exactly on the last byte and it is a lead byte, that byte has
                // no trail byte in this chunk. It is left out of the decode and moved to b[0] to
                // pair with the next read.
                if( i == len && (-127 <= lastbyte && lastbyte <= -97 || -32 <= lastbyte && lastbyte <= -17) ){
                    // MultibyteCharacter check okay len 最終バイトがマルチバイト全角など
                    sb.append(new String(b, 0, len, "SJIS"));	//最終バイトを含まないで一旦Stringにし最終バイトは次回追加。
                    b[0] =  lastbyte;
                    cl = 1;
                }else{
                    // 最終バイトが全角でもなく、全角も含めて全角の一バイト目ならスキップ。全角の二バイト目ならそのまま表示。
                    sb.append(new String(b, 0, len + 1, "SJIS"));
                    cl = 0;
                }
            }
            textBox.setString(sb.toString());
        }catch(Throwable e){
            textBox.setString("アプリ内部エラー\n編集・保存等せずアプリを終了させてください。\n" + e + "\n" + e.getMessage());
            haveerror = true;
        }finally{
            try{
                if(is != null){
                    is.close();
                    is = null;
                }
            }catch(Exception e){
            }
            try{
                if(con != null){
                    con.close();
                    con = null;
                }
            }catch(Exception e){
            }
        }
    }
    // openFileここまで


    public void saveFile(){
        System.gc();
        // The write runs on a separate thread so commandAction returns at once.
        new Thread(this).start();
    }

    public void run(){
        StorageConnection con = null;
        OutputStream os = null;
        OutputStreamWriter out = null;

        try{
            Thread.sleep(200);
        }catch(Exception e){
        }
        try{
            // The stream is opened for writing and filled with the whole TextBox content in one
            // write call.
            con = (StorageConnection)Connector.open("file://" + filename,Connector.WRITE);
            os = con.openOutputStream();
            out = new OutputStreamWriter(os);
            out.write(textBox.getString());
            if(backselect){
                textBox.setString(""); //文字を消す
                System.gc();
                Display.getDisplay(mainView.mld).setCurrent(mainView.sl);
            }else{
                Display.getDisplay(mainView.mld).setCurrent(new Alert("セーブしました"));
            }
        }catch(SecurityException e){
            // A SecurityException mentioning overwrite is treated as the user declining; any other
            // one is rethrown after the finally block closes the streams.
            if(e.toString().indexOf("overwrite") >= 0){
                Display.getDisplay(mainView.mld).setCurrent(new Alert("セーブしませんでした"));	//ユーザ中止
                return;
            }
            throw e;
        } catch(Throwable e){
            //アプリケーションエラー らしい
            textBox.setString("アプリ保存時エラー\n編集・保存等せずアプリを終了させてください。\n" + e + "\n" + e.getMessage());
            haveerror = true;
            Display.getDisplay(mainView.mld).setCurrent(textBox);
        }finally{
            try{
                if(out != null){
                    out.close();
                    out = null;
                }
            }catch(Exception e){ }
            try{
                if(os != null){
                    os.close();
                    os = null;
                }
            }catch(Exception e){ }
            try{
                if(con != null){
                    con.close();
                    con = null;
                }
            }catch(Exception e){ }
        }

        return;
    }

    public void commandAction(Command com, Displayable dis) {
        List lt;
        if(com == List.SELECT_COMMAND){
            // The quit menu's rows, in order: save and quit, quit without saving, and return to
            // editing.
            int i = ((List)dis).getSelectedIndex();
            if(i == 0){
                if(haveerror){
                    Display.getDisplay(mainView.mld).setCurrent(new Alert("エラー発生のため保存しません"));
                    return;
                }else{
                    backselect = true;
                    saveFile();
                }
            }else if(i == 1){
                textBox.setString(""); //文字を消す
                System.gc();
                Display.getDisplay(mainView.mld).setCurrent(mainView.sl);
            }else{
                Display.getDisplay(mainView.mld).setCurrent(textBox);
            }
            return;
        }else{
            // Commands are told apart by priority: 25 saves and keeps editing, and 26 opens the
            // quit menu.
            switch(com.getPriority()){
                case (25): //保存
                    if(haveerror){
                        Display.getDisplay(mainView.mld).setCurrent(new Alert("エラー発生のため保存しません"));
                    }else{
                        saveFile();
                    }
                    break;
                case (26):	//終了・戻る
                    lt = new List("終了前に保存しますか？",List.IMPLICIT);
                    lt.append("保存して終了", null);
                    lt.append("保存せず終了", null);
                    lt.append("編集に戻る", null);
                    lt.setCommandListener(this);
                    Display.getDisplay(mainView.mld).setCurrent(lt);
                    break;
            }//スイッチ終わり
        }
        return;
    }
    // コマンド終わり
} //Editクラス おしまい
