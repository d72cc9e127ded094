/*
 * Headless input takes raw bytes up to a newline, dropping carriage returns, decodes them with the
 * platform charset, and cuts the result to maxLength.
 */
package com.j_phone.ui;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.swing.JOptionPane;

//	スタブ: J-Phone端末の文字入力(FEP) com.j_phone.ui.FEPControl の代わり。
//	ホストのウィンドウでは入力ダイアログ、ヘッドレスでは標準入力の1行で入力を受ける。
//	キャンセル(入力の終わり)なら null を返す。
public class FEPControl{
	private static FEPControl fep = new FEPControl();

	public static FEPControl getDefaultFEPControl(){
		return fep;
	}

	//text: 初期文字列 mode: 入力モード(ここでは区別しない) maxLength: 最大文字数
	public String getInputText(String text, int mode, int maxLength, boolean b) throws IOException{
		String s;
		if(GraphicsEnvironment.isHeadless()){
			System.out.println("FEP: " + text);
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			int c;
			while((c = System.in.read()) >= 0 && c != '\n'){
				if(c != '\r') line.write(c);
			}
			if(c < 0 && line.size() == 0) return null;
			s = line.toString();
		}else{
			//閉じた後、キー入力を電話の画面に戻す
			Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
			s = JOptionPane.showInputDialog(owner, "文字入力", text);
			if(owner != null) owner.requestFocus();
			if(s == null) return null;
		}
		if(s.length() > maxLength) s = s.substring(0, maxLength);
		return s;
	}
}
