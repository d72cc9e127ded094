/*
 * Implemented by the file: Connection, which maps each call onto java.io.File.
 */
package com.j_phone.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;

//	スタブ: J-Phone端末のストレージ接続 com.j_phone.io.StorageConnection の代わり。
//	実機のAPIは入手できないので、本アプリが呼ぶメンバーだけを宣言する。
//	実装は org.microemu.cldc.file.Connection (file: プロトコル)。
public interface StorageConnection extends Connection{
	public InputStream openInputStream() throws IOException;
	public OutputStream openOutputStream() throws IOException;
	public boolean exists() throws IOException;
	//フォルダ内の名前一覧。フォルダ名の後ろには "/" を付ける
	public String[] list() throws IOException;
	public void createFolder() throws IOException;
	//同じフォルダ内で名前を変える
	public void renameTo(String newName) throws IOException;
	public void delete() throws IOException;
}
