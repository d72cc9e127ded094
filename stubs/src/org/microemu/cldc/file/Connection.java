/*
 * storage.root is read on every openConnection, falling back to stubs/storage; failed mkdir,
 * rename or delete throws IOException, and close does nothing.
 */
package org.microemu.cldc.file;

import com.j_phone.io.StorageConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.microemu.microedition.io.ConnectionImplementation;

//	スタブ: 端末の file: プロトコル。MicroEmulator は "file://..." を
//	org.microemu.cldc.file.Connection で開く。
//	file:///ms/a.txt はシステムプロパティ storage.root のフォルダの下の ms/a.txt になる。
public class Connection implements ConnectionImplementation, StorageConnection{
	private File file;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException{
		Connection con = new Connection();
		con.file = new File(System.getProperty("storage.root", "stubs/storage"), name.substring("file://".length()));
		return con;
	}

	public InputStream openInputStream() throws IOException{
		return new FileInputStream(file);
	}

	public OutputStream openOutputStream() throws IOException{
		return new FileOutputStream(file);
	}

	public boolean exists(){
		return file.exists();
	}

	public String[] list() throws IOException{
		File[] files = file.listFiles();
		if(files == null) throw new IOException("フォルダではありません: " + file);
		String[] names = new String[files.length];
		for(int i = 0; i < files.length; i++){
			names[i] = files[i].getName() + (files[i].isDirectory() ? "/" : "");
		}
		return names;
	}

	public void createFolder() throws IOException{
		if(!file.mkdir()) throw new IOException("フォルダ作成失敗: " + file);
	}

	public void renameTo(String newName) throws IOException{
		File to = new File(file.getParentFile(), newName);
		if(to.exists() || !file.renameTo(to)) throw new IOException("名前変更失敗: " + file);
	}

	public void delete() throws IOException{
		if(!file.delete()) throw new IOException("削除失敗: " + file);
	}

	public void close(){
	}
}
