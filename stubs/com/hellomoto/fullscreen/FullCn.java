// Stand-in for the Motorola handset's full-screen canvas, which no registry serves.
// A plain Canvas: it does not switch to full-screen mode, so the soft keys keep the game's commands.
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas
{
}
