/*
 * Sits between the platform's key and pointer callbacks and the game's own handlers. keyPressed,
 * keyReleased and keyRepeated pass each key code through a sixteen-entry remap table, then call
 * keyPress_m, keyReleas_m or keyRepeat_m, which subclasses override. Screen touches are split into
 * a three-by-three grid, and each cell is delivered to the same handlers as a configured key code.
 * getGameAction can optionally consult a second table before deferring to GameCanvas.
 * ConvKeyCanvasInit fills every table from both constructors, and subclasses may reassign the
 * fields afterward.
 */
package com.belritro.j2me;

import javax.microedition.lcdui.game.GameCanvas;

//Keycode Convert Canvas
public class Convert_Keycode_Canvas extends GameCanvas{

/**
 * 표준 사용자 입력 처리 및 기타 변환에 대자원 기여하는 클래스.
 */
protected Convert_Keycode_Canvas(){
	// Passing false keeps ordinary key events flowing to keyPressed and its siblings; with true,
	// GameCanvas suppresses them for game keys, so those keys would never reach the remap path.
	super(false);
	ConvKeyCanvasInit();
	}
/**
 * Lets a subclass choose key-event suppression itself; the tables are set up the same way either
 * way.
 */
protected Convert_Keycode_Canvas(boolean f){
	super(f);
	ConvKeyCanvasInit();
	}
/**
 * Assignments a subclass makes in its own constructor run after this method returns, so they
 * override these defaults.
 */
private void ConvKeyCanvasInit(){
	Use_Touch_Key = true;
	TouchKey1 = KEY_STAR;
	TouchKey2 = KEY_NUM2;
	TouchKey3 = KEY_POUND;
	TouchKey4 = KEY_NUM4;
	TouchKey5 = KEY_NUM5;
	TouchKey6 = KEY_NUM6;
	TouchKey7 = -6;
	TouchKey8 = KEY_NUM8;
	TouchKey9 = -7;
	// touch grid lines
	vertical_line_1 = 80;
	vertical_line_2 = 160;
	horizontal_line_1 = 110;
	horizontal_line_2 = 214;
	// key remap table
	key01_org = key01_mod = KEY_POUND;
	key02_org = key02_mod = KEY_STAR;
	key03_org = key03_mod = KEY_NUM0;
	key04_org = key04_mod = KEY_NUM1;
	key05_org = key05_mod = KEY_NUM2;
	key06_org = key06_mod = KEY_NUM3;
	key07_org = key07_mod = KEY_NUM4;
	key08_org = key08_mod = KEY_NUM5;
	key09_org = key09_mod = KEY_NUM6;
	key10_org = key10_mod = KEY_NUM7;
	key11_org = key11_mod = KEY_NUM8;
	key12_org = key12_mod = KEY_NUM9;
	key13_org = key13_mod = -6;
	key14_org = key14_mod = -7;
	key15_org = key15_mod = -8;
	key16_org = key16_mod = -9;
	// game action remap table
	Conv_getGameAction = false;
	gGA_confirm	= 8;
	gGA_up		= 1;
	gGA_down	= 6;
	gGA_left	= 2;
	gGA_right	= 5;
	gGA_1		= 9;
	gGA_2		= 1;
	gGA_3		= 10;
	gGA_4		= 2;
	gGA_5		= 8;
	gGA_6		= 5;
	gGA_7		= 11;
	gGA_8		= 6;
	gGA_9		= 12;
	// The last nine entries are the digit keys 1 to 9, so with the table on, each digit key
	// returns its own gGA_ value.
	gGA_mod_01 = -5;
	gGA_mod_02 = -1;
	gGA_mod_03 = -2;
	gGA_mod_04 = -3;
	gGA_mod_05 = -4;
	gGA_mod_06 = KEY_NUM1;
	gGA_mod_07 = KEY_NUM2;
	gGA_mod_08 = KEY_NUM3;
	gGA_mod_09 = KEY_NUM4;
	gGA_mod_10 = KEY_NUM5;
	gGA_mod_11 = KEY_NUM6;
	gGA_mod_12 = KEY_NUM7;
	gGA_mod_13 = KEY_NUM8;
	gGA_mod_14 = KEY_NUM9;
	}
//PRIVATE
//Keycode Convert Canvas

private int keyCodeTrnsfrm(int orgK){
// Linear search where the first pair whose _org matches wins, so if two entries share an _org the
// later one is never used; codes not in the table pass through unchanged.
if (orgK == key01_org) return key01_mod;
else if (orgK == key02_org) return key02_mod;
else if (orgK == key03_org) return key03_mod;
else if (orgK == key04_org) return key04_mod;
else if (orgK == key05_org) return key05_mod;
else if (orgK == key06_org) return key06_mod;
else if (orgK == key07_org) return key07_mod;
else if (orgK == key08_org) return key08_mod;
else if (orgK == key09_org) return key09_mod;
else if (orgK == key10_org) return key10_mod;
else if (orgK == key11_org) return key11_mod;
else if (orgK == key12_org) return key12_mod;
else if (orgK == key13_org) return key13_mod;
else if (orgK == key14_org) return key14_mod;
else if (orgK == key15_org) return key15_mod;
else if (orgK == key16_org) return key16_mod;
else return orgK;
}
/**
 * Every key event goes through the remap before reaching the overridable handler, so subclasses
 * should override keyPress_m and its siblings rather than these.
 */
protected void keyPressed(int k){keyPress_m(keyCodeTrnsfrm(k));}
protected void keyReleased(int k){keyReleas_m(keyCodeTrnsfrm(k));}
protected void keyRepeated(int k){keyRepeat_m(keyCodeTrnsfrm(k));}
//PUBLIC
//Keycode Convert Canvas
public void keyPress_m(int k){}
public void keyReleas_m(int k){}
public void keyRepeat_m(int k){}

public int getGameAction (int k){
// Checked in order from gGA_mod_01. Several results share a value (gGA_up and gGA_2 are both 1),
// so distinct keys can yield the same action.
if(Conv_getGameAction) {
if (k == gGA_mod_01) return gGA_confirm;
else if (k == gGA_mod_02) return gGA_up;
else if (k == gGA_mod_03) return gGA_down;
else if (k == gGA_mod_04) return gGA_left;
else if (k == gGA_mod_05) return gGA_right;
else if (k == gGA_mod_06) return gGA_1;
else if (k == gGA_mod_07) return gGA_2;
else if (k == gGA_mod_08) return gGA_3;
else if (k == gGA_mod_09) return gGA_4;
else if (k == gGA_mod_10) return gGA_5;
else if (k == gGA_mod_11) return gGA_6;
else if (k == gGA_mod_12) return gGA_7;
else if (k == gGA_mod_13) return gGA_8;
else if (k == gGA_mod_14) return gGA_9;
else return super.getGameAction(k);
}
else return super.getGameAction(k);
}

public void pointerPressed(int x,int y){
	if(Use_Touch_Key){
//========================
if(x < vertical_line_1){
	// The three column tests are disjoint while vertical_line_1 < vertical_line_2, so a point
	// matches one cell; e.g. (100, 120) falls in the middle column and middle row and sends
	// TouchKey5, KEY_NUM5 by default.
	if(y < horizontal_line_1) keyPress_m(TouchKey1);
	else if( y >= horizontal_line_1 && y < horizontal_line_2) keyPress_m(TouchKey4);
	else if( y >= horizontal_line_2) keyPress_m(TouchKey7);
	}
if((x >= vertical_line_1) && (x < vertical_line_2)){
	if(y < horizontal_line_1) keyPress_m(TouchKey2);
	else if( y >= horizontal_line_1 && y < horizontal_line_2) keyPress_m(TouchKey5);
	else if( y >= horizontal_line_2) keyPress_m(TouchKey8);
	}
if( x >= vertical_line_2){
	if(y < horizontal_line_1) keyPress_m(TouchKey3);
	else if( y >= horizontal_line_1 && y < horizontal_line_2) keyPress_m(TouchKey6);
	else if( y >= horizontal_line_2) keyPress_m(TouchKey9);
	}
//========================
	}
	}
/**
 * Mirrors pointerPressed cell for cell, so a release delivers the key of the cell where the
 * pointer lifted, which differs from the pressed one if it moved.
 */
public void pointerReleased(int x,int y){
	if(Use_Touch_Key){
//========================
if(x < vertical_line_1){
	if(y < horizontal_line_1) keyReleas_m(TouchKey1);
	else if( y >= horizontal_line_1 && y < horizontal_line_2) keyReleas_m(TouchKey4);
	else if( y >= horizontal_line_2) keyReleas_m(TouchKey7);
	}
if((x >= vertical_line_1) && (x < vertical_line_2)){
	if(y < horizontal_line_1) keyReleas_m(TouchKey2);
	else if( y >= horizontal_line_1 && y < horizontal_line_2) keyReleas_m(TouchKey5);
	else if( y >= horizontal_line_2) keyReleas_m(TouchKey8);
	}
if( x >= vertical_line_2){
	if(y < horizontal_line_1) keyReleas_m(TouchKey3);
	else if( y >= horizontal_line_1 && y < horizontal_line_2) keyReleas_m(TouchKey6);
	else if( y >= horizontal_line_2) keyReleas_m(TouchKey9);
	}
//========================
	}
	}

//Keycode Convert Canvas
int vertical_line_1;
int vertical_line_2;
int horizontal_line_1;
int horizontal_line_2;
int key01_org;
int key01_mod;
int key02_org;
int key02_mod;
int key03_org;
int key03_mod;
int key04_org;
int key04_mod;
int key05_org;
int key05_mod;
int key06_org;
int key06_mod;
int key07_org;
int key07_mod;
int key08_org;
int key08_mod;
int key09_org;
int key09_mod;
int key10_org;
int key10_mod;
int key11_org;
int key11_mod;
int key12_org;
int key12_mod;
int key13_org;
int key13_mod;
int key14_org;
int key14_mod;
int key15_org;
int key15_mod;
int key16_org;
int key16_mod;
/**
 * When false, both pointer methods ignore touches entirely.
 */
boolean Use_Touch_Key;
int TouchKey1;
int TouchKey2;
int TouchKey3;
int TouchKey4;
int TouchKey5;
int TouchKey6;
int TouchKey7;
int TouchKey8;
int TouchKey9;
//Keycode Convert Canvas

boolean Conv_getGameAction;
int gGA_confirm;
int gGA_up;
int gGA_down;
int gGA_left;
int gGA_right;
int gGA_1;
int gGA_2;
int gGA_3;
int gGA_4;
int gGA_5;
int gGA_6;
int gGA_7;
int gGA_8;
int gGA_9;
int gGA_mod_01;
int gGA_mod_02;
int gGA_mod_03;
int gGA_mod_04;
int gGA_mod_05;
int gGA_mod_06;
int gGA_mod_07;
int gGA_mod_08;
int gGA_mod_09;
int gGA_mod_10;
int gGA_mod_11;
int gGA_mod_12;
int gGA_mod_13;
int gGA_mod_14;

}
