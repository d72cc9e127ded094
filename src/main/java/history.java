/*
 * Lists the current file and the four remembered paths, and when one is chosen rotates the view's
 * history slots so it becomes current, then loads it. All state lives in the view's textfile,
 * curline and markedline fields and their four-slot _h arrays. The select screen also calls
 * addHistory each time it opens a file, and every change ends with saveConfig.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class history implements CommandListener{
	//thisはselect.javaのメニューからしか選べない
	private view vv;//記憶リストの制御に必要
	private select ss;
	private List history_disp = null;
	public history(select s) {
		ss = s;
		vv = s.vv;
	}
	
	public void openHistory(){
		history_disp = new List("ファイルオープン履歴",List.IMPLICIT);
		// Entries ending in / are folders rather than openable files, so they are left out.
		if(!vv.textfile.endsWith("/")) history_disp.append(vv.textfile,null);
		for(int i = 0 ; i < 4 ; ++i){
			if(!vv.textfile_h[i].endsWith("/")) history_disp.append(vv.textfile_h[i],null);
		}
		history_disp.addCommand(new Command("CANCEL",Command.SCREEN,18));
		history_disp.addCommand(new Command("OK",Command.SCREEN,19));
		history_disp.setCommandListener(this);
		Display.getDisplay(vv.mld).setCurrent(history_disp);
	}
	
	public void commandAction(Command c,Displayable d) {
		int select = history_disp.getSelectedIndex();
		if(c.getPriority()==18 || select < 0){//何もせずに戻る
			Display.getDisplay(vv.mld).setCurrent(ss);
		}else{
			vv.lastopen=true;
			addHistory(history_disp.getString(select));
			history_disp = null;
			vv.loadFile();
			Display.getDisplay(vv.mld).setCurrent(vv);
		}
	}
	
	//履歴書き換え処理
	public void addHistory(String s){
		if(s.equals(vv.textfile)) {
			vv.saveConfig();
			return;
		}
		for(int i=0 ; i < 4 ; ++i){
			// Slot 3 is also taken when s is not found, dropping the oldest entry; e.g. history
			// A,B,C,D with current X and s=C shifts to X,A,B,D with C current.
			if(s.equals(vv.textfile_h[i]) || i==3){
				int templine = vv.curline_h[i];
				int[] tempmline = vv.markedline_h[i];
				for(int j=i ; j>0 ; --j){
					vv.curline_h[j] = vv.curline_h[j-1];
					vv.textfile_h[j] = vv.textfile_h[j-1];
					vv.markedline_h[j] = vv.markedline_h[j-1];
				}
				vv.curline_h[0] = vv.curline;
				vv.textfile_h[0] = vv.textfile;
				vv.markedline_h[0] = vv.markedline;
				vv.textfile = s;
				vv.markedline = tempmline;
				if(i!=3){
					vv.curline = templine;
				}else {
					vv.clearLine();
				}
				vv.saveConfig();
				return;
			}
		}
	}
}
