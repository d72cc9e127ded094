/*
 * Full-screen browser over phone storage that lists a folder's entries with folders first, moves a
 * focus bar with the keys, and opens, creates, renames or deletes entries. Focus index 0 is the
 * ../ row and index i above 0 stands for fileList[i-1], while currentDisplay is the focus index
 * drawn on the top row. Choosing a file passes its path to history.addHistory and then
 * view.loadFile, or to Edit.openFile. startSelect must run before the screen is shown so fileList
 * is filled.
 */
import com.j_phone.io.StorageConnection;
import com.j_phone.ui.FEPControl;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

public class select extends Canvas implements CommandListener,Runnable
{
	/**
	 * Ranges 0..fileList.length; entry n of fileList sits at focus n+1.
	 */
	private int currentFocus;//フォーカス位置
	private int currentDisplay;//表示位置
	private String currentDirectory = "";//file://からの絶対パス
	private String fileList[];//ファイルリスト
	private boolean mediaRootFlag;//メディアルートを表示しているときtrue
	private static final String mediaRoot[] =
	{"/ms/","/mc/"};//メディアルート

	public view vv;//完了時にviewが必要
	private history hh;//ファイルオープン履歴
	private Edit edit;
	//コンストラクタ
	public select(view v){
		vv=v;
		hh = new history(this);
		addCommand(new Command("Cancel",Command.SCREEN,18));	//キャンセル
		addCommand(new Command("Open",Command.SCREEN,19));		//フォルダ移動/ファイルオープン
		addCommand(new Command("Edit",Command.SCREEN,20));		//編集モードへ
		addCommand(new Command("History",Command.SCREEN,21));	//履歴
		addCommand(new Command("New",Command.SCREEN,22));		//ファイル/フォルダ作成
		addCommand(new Command("Rename",Command.SCREEN,23));	//ファイル名修正
		addCommand(new Command("Delete",Command.SCREEN,24));	//ファイル削除
		setCommandListener(this);
		edit = new Edit(v);
	}
	
	//外から呼び出し
	//初期化
	public void startSelect()
	{
		currentFocus=0;
		currentDisplay=0;
		mediaRootFlag=false;
		// textfile may be a file path or a folder path ending in /; a file sends the browser to
		// its parent with that file focused.
		currentDirectory=vv.textfile;
		vv.lastopen=false;
		//ファイルを開いていた場合、親フォルダを開く
		if(!currentDirectory.endsWith("/")) superDirectory();
		else openDirectory(currentDirectory);
		if(!isFocusDisplay()) currentDisplay = currentFocus - vv.maxline +1;
	}

	//ファイルリスト更新
	//ディレクトリを開くだけ
	private void openDirectory(String path)
	{
		// A path of 0 or 1 characters, such as "" or "/", names no folder, so the media roots are
		// listed with the first one focused.
		if(path.length()<2)
		{
			currentDirectory= "";
			fileList=mediaRoot;
			mediaRootFlag=true;
			currentFocus=1;//先頭のメディアにフォーカス
		}
		else
		{
			currentDirectory=path;
			updateFileList();
		}
	}

	//ファイルリスト下方向移動
	//指定したフォルダを開く
	private void subDirectory(String path)
	{

		mediaRootFlag=false;
		currentDirectory+=path;
		updateFileList();
	}

	//ファイルリスト上方向移動
	//親フォルダを開き、先頭に開いたフォルダへフォーカスする
	private void superDirectory()
	{
		// Searching from length-2 skips a folder's trailing /: for /ms/docs/a.txt the index is 8,
		// s is a.txt and the parent is /ms/docs/; for /ms/ the parent is /, which shows the media
		// roots.
		int index=currentDirectory.lastIndexOf('/',currentDirectory.length()-2);
		//開いていたフォルダ/ファイルの名前
		String s=currentDirectory.substring(index+1);
		//親フォルダを開く
		openDirectory(currentDirectory.substring(0,index+1));
		// Focuses the entry just left so going up keeps the user's place; with no match the focus
		// stays where openDirectory put it.
		for(int i=fileList.length-1 ; i >=0 ; i--)
		{
			if(s.equals(fileList[i]))
			{
				currentFocus=i+1;
				currentDisplay=0;
				if(!isFocusDisplay())
					currentDisplay = currentFocus -vv.maxline +1;
				break;
			}
		}
	}

	//ファイルリスト更新
	//フォルダのソートが必要。(見易さ的に)
	private void updateFileList(){
		
		StorageConnection con = null;
		// On any exception fileList is left as it was.
		try{
			con = (StorageConnection)Connector.open("file://" + currentDirectory, Connector.READ);
			// A missing folder falls back to the first media root and lists that instead.
			if(!con.exists()){//存在しない場合にメディアルートの先頭を表示
				con.close();
				con = null;
				currentDirectory = mediaRoot[0];
				updateFileList();
				return;
			}
			fileList=con.list();
			sortFileList();
		}catch(Exception e){
		}finally{
			try{
				if(con!=null)con.close();
			}catch(Exception e ){
			}
		}
	}
	
	
	
	//ソートプログラム(クイックソート)
	private void sortFileList(){
		qsort(0,fileList.length-1);
	}
	/**
	 * Sorts in place so entries comparing greater come first: each pass gathers entries comparing
	 * >= the pivot at low on the left, places the pivot after them and recurses into both sides.
	 */
	private void qsort(int low, int high){
		int len = high - low;
		//要素が1つのときは交換するだけ
		if(len == 1){
			if(compareFile(low,high) <0 ){
				swap(low,high);
			}
			return;
		}
		//要素1以下の場合は何もしないで終了
		else if(len<1) return;
		//基準値はlow番目とする
		int pivot = low;
		int left = low+1;
		int right = high;
		while(left<right){
			for(;left<=high && compareFile(left,pivot) >=0 ;left++){}
			for(;right>low && compareFile(right,pivot) <0;right--){}
			if(left < right ) swap(left,right);
		}
		swap(low,left-1);
		qsort(low,left-2);
		qsort(right+1,high);
	}
	//ファイル決定用コンパレータ
	//フォルダを先に、同種同士は文字コード順で比較
	private int compareFile(int a,int b){
		boolean fa = fileList[a].endsWith("/");
		boolean fb = fileList[b].endsWith("/");
		//フォルダのほうが大きい
		if(fa && !fb) return 1;
		if(!fa && fb) return -1;
		//文字コードの比較
		return fileList[b].compareTo(fileList[a]);
	}
	//スワップ関数
	private void swap(int a_,int b_){
		String temp = fileList[a_];
		fileList[a_] = fileList[b_];
		fileList[b_] = temp;
	}
	
	
	
	//表示処理
	public void paint(Graphics g)
	{
		g.setFont(vv.smallfont);//ヘッダとフッターの設定
		g.setColor(vv.backcolor);
		g.fillRect(0,0,vv.width,vv.height);
		g.setColor(0xFF7C7F);
		// Highlight bar: the focus row's offset from the top row times line height, below the
		// header band.
		g.fillRect(0,(currentFocus-currentDisplay)*vv.lineh + vv.footheight,vv.width,vv.lineh);
		g.setColor(0xBFBFBF);
		g.fillRect(0,0,vv.width,vv.footheight);
		g.setColor(0);
		g.drawString(currentDirectory,0,0,Graphics.LEFT | Graphics.TOP);
		g.drawString((currentFocus)+"/"+fileList.length,vv.width,0,Graphics.RIGHT | Graphics.TOP);
		g.setFont(vv.font);
		g.setColor(vv.textcolor);
		// Row i+1 shows focus currentDisplay+i+1, which is fileList[i+currentDisplay]; the inner
		// test stops at the list end.
		for(int i=0 ; i<fileList.length && i<vv.maxline ; ++i){
			if(i+currentDisplay-fileList.length<0) g.drawString(fileList[i+currentDisplay],0,(i+1)*vv.lineh + vv.footheight,Graphics.LEFT | Graphics.TOP);
		}
		// Row 0 shows the media title, the ../ row, or the entry whose focus index equals
		// currentDisplay.
		if (mediaRootFlag) g.drawString("MediaStorageSelect",0,vv.footheight, Graphics.LEFT | Graphics.TOP);
		else if(currentDisplay==0) g.drawString("../",0,vv.footheight, Graphics.LEFT | Graphics.TOP);
		else g.drawString(fileList[currentDisplay-1],0,vv.footheight, Graphics.LEFT | Graphics.TOP);
	}
	//キー処理（押しっぱなしにも対応)
	public void keyPressed(int key){
		int keyA=getMyGameAction(key);
		switch(keyA){
			// UP on the ../ row wraps to the last entry and scrolls to the end; with 10 entries
			// and maxline 5 focus becomes 10 and the top row 6.
			case Canvas.UP    :
				//カーソル上方向
				if(currentFocus>=1) {
					currentFocus--;
					if(!isFocusDisplay()) currentDisplay = currentFocus;
				} else {
					currentFocus = fileList.length;
					currentDisplay = currentFocus - vv.maxline+1;
					if(currentDisplay<0) currentDisplay=0;
				}
				break;
			// DOWN past the last entry wraps back to the ../ row.
			case Canvas.DOWN  :
				//カーソル下
				if(currentFocus<fileList.length) {
					currentFocus++;
					if(!isFocusDisplay()) currentDisplay = currentFocus - vv.maxline+1;
				} else {
					currentDisplay=0;
					currentFocus=0;
				}
				break;
			case Canvas.LEFT  :
				//ディレクトリを一つ戻る
				superDirectory();
				break;
			case Canvas.RIGHT :
			case Canvas.FIRE  ://選択中のフォルダへ移動/ファイルを開く
				if(currentFocus==0) superDirectory();
				else {
					// A file leaves the browser, so this returns without repainting.
					if(!isFolder(fileList[currentFocus-1])) {
						backtoView();
						return;
					}
					subDirectory(fileList[currentFocus-1]);
					currentFocus=0;
					currentDisplay=0;
				}
				break;
			case Canvas.KEY_STAR: //10キーで移動
				// * moves up by maxline-1 so the old top row stays visible: focus 7 with maxline 5
				// becomes 3; nearer the top it goes to 0.
				if(currentFocus>=vv.maxline){
					currentFocus=currentFocus-vv.maxline+1;
				}
				else currentFocus=0;
				
				if(!isFocusDisplay()){
					currentDisplay=currentFocus;
				}
				break;
			case Canvas.KEY_POUND: //10キーで移動
				// # moves down by maxline-1 the same way, stopping at the last entry.
				if(currentFocus<=(fileList.length-vv.maxline)){
					currentFocus=currentFocus+vv.maxline-1;
				}
				else currentFocus=fileList.length;
				
				if(!isFocusDisplay()){
					currentDisplay = currentFocus - vv.maxline+1;
				}
				break;
			default:
				return;
		}
		repaint();
	}
	
	public void keyRepeated(int key){
		keyPressed(key);
		}
	
	/**
	 * True when the focus lies within the maxline rows starting at currentDisplay.
	 */
	private boolean isFocusDisplay(){
		if(currentFocus>=currentDisplay && currentFocus <= (currentDisplay + vv.maxline-1))
			return true;
		return false;
	}
	
	private void showDialogEdit(){
		// Only non-.txt names ask first; the second item, cancel, is preselected and the reply
		// returns through commandAction as SELECT_COMMAND.
		if(!fileList[currentFocus-1].endsWith(".txt") && !fileList[currentFocus-1].endsWith(".TXT")){
			List dialog=new List("*.txtでないファイルを編集します。",List.IMPLICIT);
			dialog.append("かまわず開く",null);
			dialog.append("キャンセル",null);
			dialog.setSelectedIndex(1,true);
			dialog.setCommandListener(this);
			Display.getDisplay(vv.mld).setCurrent(dialog);
		}else{
			vv.lastopen=true;
			backtoEdit();
		}	
	}
	
	public void commandAction(Command c,Displayable d){
		//編集確認ダイアログの選択
		if(c==List.SELECT_COMMAND){
			// Only the confirm dialog sends SELECT_COMMAND; item 0 opens the editor, anything else
			// returns to the browser.
			switch(((List)d).getSelectedIndex()){
				case 0: backtoEdit();
						break;
				default:Display.getDisplay(vv.mld).setCurrent(this);
			}
			return;
		}	
		
		// Commands are told apart by their constructor priorities; Edit (20) acts only on a
		// focused file, never a folder or the ../ row.
		switch(c.getPriority()){
			//Cancel
			case 18:
				// Cancel returns to the view only when it holds lines; otherwise the browser stays
				// up.
				if (vv.endline > 0) {
					Display.getDisplay(vv.mld).setCurrent(vv);
					vv.blOn();
				}
				break;
 			//Open
			case 19:
				if(currentFocus==0) superDirectory(); //カーソル上
				else{
					if(!isFolder(fileList[currentFocus-1])) {
						backtoView();
						return;
					}
					subDirectory(fileList[currentFocus-1]); //カーソル上以外
					currentFocus=0;
					currentDisplay=0;
				}
				repaint();
				break;
				
			//Edit
			case 20: if(currentFocus!=0 && !isFolder(fileList[currentFocus-1])) showDialogEdit();
					break;
			//History
			case 21: hh.openHistory();
					break;
  			//New
 			case 22: create();
 					break;
			//Rename
 			case 23: rename();
 					break;
		//Delete
		case 24: delete();
				break;
		}
	}
	
	private void backtoView(){
			// lastopen is set only for .txt names; startSelect cleared it before browsing.
			if(fileList[currentFocus-1].endsWith(".txt") || fileList[currentFocus-1].endsWith(".TXT"))
				vv.lastopen=true;
       		// addHistory makes this path the view's textfile before loadFile runs.
       		hh.addHistory(currentDirectory+fileList[currentFocus-1]);
            vv.loadFile();
            Display.getDisplay(vv.mld).setCurrent(vv);
	}
	
    private void backtoEdit(){
       	// Drops the view's text and sets endline to -1, then asks for collection so the editor
       	// opens with that memory freed.
       	vv.body = null;
       	vv.endline = -1;
       	System.gc();
		edit.openFile(currentDirectory+fileList[currentFocus-1]);
    }

  //ファイル/フォルダの新規作成
    private void create(){
    	if(mediaRootFlag) return;
    	String filename = getFepText("新規ファイル.txt");
    	// null or empty input, including a failed input call, cancels.
    	if(filename==null || filename.equals("")) return;
    	StorageConnection con = null;
    	OutputStream os = null;
    	try{
    		con = (StorageConnection)Connector.open("file://" + currentDirectory + filename,Connector.WRITE);
    		// A name ending in / makes a folder; any other makes an empty file by opening and
    		// closing an output stream.
    		if(filename.endsWith("/")){
    			con.createFolder();
    		}else{
    			os = con.openOutputStream();
    			os.close();
    			os = null;
    		}
    		con.close();
    		con = null;
    		Display.getDisplay(vv.mld).setCurrent(new Alert("作成しました:\n "+filename));
    	}catch(Exception e){
    		Display.getDisplay(vv.mld).setCurrent(new Alert("作成失敗:\n "+filename));
    	}finally{
    		if(os!=null)try{os.close();}catch(Exception e){};
    		if(con!=null)try{con.close();}catch(Exception e){};
    		openDirectory(currentDirectory);
    	}
    }
    
  //ファイル/フォルダの名前変更
    private void rename(){
    	// Needs a focused real entry; the ../ row and the media roots cannot be renamed.
    	if(mediaRootFlag || currentFocus==0) return;
    	StorageConnection con = null;
    	String filename = getFepText(fileList[currentFocus-1]);
    	if(filename==null || filename.equals("") || filename.equals(fileList[currentFocus-1])) return;
    	try{
    		con = (StorageConnection)Connector.open("file://" + currentDirectory + fileList[currentFocus-1],Connector.WRITE);
			con.renameTo(filename);
			con.close();
			con = null;
    		Display.getDisplay(vv.mld).setCurrent(new Alert("名前変更しました:\n "+filename));
    	}catch(Exception e){
    		Display.getDisplay(vv.mld).setCurrent(new Alert("名前変更失敗:\n "+filename));
    	}finally{
    		if(con!=null)try{con.close();}catch(Exception e){};
    		openDirectory(currentDirectory);
    	}
    }
    
  //ファイル/フォルダの削除
    private void delete(){
    	if(mediaRootFlag || currentFocus==0) return;
    	StorageConnection con = null;
    	try{
    		con = (StorageConnection)Connector.open("file://" + currentDirectory + fileList[currentFocus-1],Connector.WRITE);
			con.delete();
			con.close();
			con = null;
    		Display.getDisplay(vv.mld).setCurrent(new Alert("削除しました:\n "+fileList[currentFocus-1]));
    		// The deleted entry is gone, so focus returns to the ../ row; on failure it stays put.
    		currentFocus=0;
			currentDisplay=0;
    	}catch(Exception e){
    		Display.getDisplay(vv.mld).setCurrent(new Alert("削除失敗:\n "+fileList[currentFocus-1]));
    	}finally{
    		if(con!=null)try{con.close();}catch(Exception e){};
    		openDirectory(currentDirectory);
    	}
    }
    
    //fep
    private String getFepText(String defaultText){
    	// Returns "" when the input call throws, which both callers treat as cancel.
    	try{
    		return FEPControl.getDefaultFEPControl().getInputText(defaultText,0x0000, 40, false);
    	}catch(Exception e){
    		return "";
    	}
    }
    //キーコードから自分で作ったキーコードに変換
    public int getMyGameAction(int key){
    	// Keypad digits, * and # keep their own key codes so getGameAction cannot turn them into
    	// direction actions.
    	switch(key){
    	case Canvas.KEY_NUM0: return Canvas.KEY_NUM0;
    	case Canvas.KEY_NUM1: return Canvas.KEY_NUM1;
    	case Canvas.KEY_NUM2: return Canvas.KEY_NUM2;
    	case Canvas.KEY_NUM3: return Canvas.KEY_NUM3;
    	case Canvas.KEY_NUM4: return Canvas.KEY_NUM4;
    	case Canvas.KEY_NUM5: return Canvas.KEY_NUM5;
    	case Canvas.KEY_NUM6: return Canvas.KEY_NUM6;
    	case Canvas.KEY_NUM7: return Canvas.KEY_NUM7;
    	case Canvas.KEY_NUM8: return Canvas.KEY_NUM8;
    	case Canvas.KEY_NUM9: return Canvas.KEY_NUM9;
    	case Canvas.KEY_STAR: return Canvas.KEY_STAR;
    	case Canvas.KEY_POUND: return Canvas.KEY_POUND;
    	default: return getGameAction(key);
    	}
    }
    
    /**
     * A name ending in / is a folder without a storage check; otherwise an entry whose input
     * stream opens is a file, a missing one counts as a folder, and one that throws gets a /
     * appended to the focused entry.
     */
    private boolean isFolder(String s){
    	if(s.endsWith("/")) return true;
		StorageConnection con = null;
		InputStream is = null;
		try{
			con = (StorageConnection)Connector.open("file://"+currentDirectory + s,Connector.READ);
			if(!con.exists()) return true;
			is=con.openInputStream();
			is.close();
			is = null;
			con.close();
			con = null;
			return false;
		}catch(Exception e){
			//開けなかったものはフォルダとして扱う
			fileList[currentFocus-1] = fileList[currentFocus-1]+ "/";
			return true;
		}finally{
			if(is!=null)try{is.close();}catch(Exception e){};
			if(con!=null)try{con.close();}catch(Exception e){};
		}
	}

    
  public void run(){
  	vv.myrun();
  }
 }
