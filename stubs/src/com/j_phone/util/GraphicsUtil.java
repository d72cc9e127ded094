package com.j_phone.util;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//	スタブ: J-Phone端末の描画補助 com.j_phone.util.GraphicsUtil の代わり。
//	MIDP 2.0 の Graphics.drawRegion に渡す(transform 5 = 90度回転)。
public class GraphicsUtil{
	public static void drawRegion(Graphics g, Image src, int x_src, int y_src, int width, int height,
			int transform, int x_dest, int y_dest, int anchor){
		g.drawRegion(src, x_src, y_src, width, height, transform, x_dest, y_dest, anchor);
	}
}
