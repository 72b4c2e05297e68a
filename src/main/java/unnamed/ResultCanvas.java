/*
 * Draws a test-run summary and lets the user rerun the tests or exit. Layout positions are fixed
 * as fractions of the canvas size when it is built. Paint reads the pass, fail, error, total and
 * elapsed-time figures from ErrorHandler on every repaint. The Test command starts a background
 * thread that calls ErrorHandler.runTests and then the test's own test method, so the command
 * callback returns at once.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import jmunit.framework.cldc10.Test;

public final class ResultCanvas extends Canvas implements CommandListener, Runnable {
	private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	/**
	 * Width and height are read once during construction, so the layout does not follow later size
	 * changes.
	 */
	private final int width = this.getWidth();
	private final int height = this.getHeight();
	/**
	 * On a 240 by 320 screen, left is 30, values start at x 144, and the bar is 180 wide starting
	 * at y 106.
	 */
	private final int left = this.width / 8;
	private final int valueX = this.width * 6 / 10;
	private final int barTop = this.height / 3;
	private final int barWidth = this.width * 3 / 4;
	private final int barHeight = this.height / 20;
	/**
	 * Text rows sit at 45, 55, 65, 75 and 85 percent of the height, ten percent apart.
	 */
	private final int passY = this.height * 45 / 100;
	private final int failY = this.height * 55 / 100;
	private final int errorY = this.height * 65 / 100;
	private final int totalY = this.height * 75 / 100;
	private final int timeY = this.height * 85 / 100;
	/**
	 * Centres the framework name in the large bold font; a name wider than the screen gives a
	 * negative x.
	 */
	private final int titleX = (this.width - this.font.stringWidth(FrameworkInfo.getName())) / 2;
	private final int titleY = this.height / 8;
	private String title;
	private Test test;
	private int messageX;
	private int messageY;

	public ResultCanvas(final String title, final Test test){
		this.title = title;
		this.test = test;
		// The per-run title is centred the same way, one fifth of the way down the screen.
		messageX = (this.width - font.stringWidth(title)) / 2;
		messageY = this.height / 5;
		this.setCommandListener(this);
		// commandAction tells commands apart by label, so any command not labelled Exit starts a
		// test run.
		this.addCommand(new Command("Exit", Command.EXIT, 0));
		this.addCommand(new Command("Test", Command.SCREEN, 1));
	}

	public final void paint(final Graphics g){
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, this.width, this.height);
		//result
		if(ErrorHandler.isAllPassed())
			g.setColor(0, 255, 0);
		else
			g.setColor(255, 0, 0);
		// Checking the total avoids division by zero before any test is counted. Multiplying first
		// keeps integer precision: 3 of 4 completed on a 180-pixel bar fills 135.
		if(ErrorHandler.getTotal() != 0)
			g.fillRect(this.left, this.barTop, this.barWidth * ErrorHandler.getCompleted() / ErrorHandler.getTotal(), this.barHeight);
		// The outline is drawn after the fill so the border stays visible over the coloured bar.
		g.setColor(0, 0, 0);
		g.drawRect(this.left, this.barTop, this.barWidth, this.barHeight);
		//strings
		g.setFont(this.font);
		g.drawString(FrameworkInfo.getName(), this.titleX, this.titleY, Graphics.LEFT | Graphics.TOP);
		g.drawString(this.title, this.messageX, this.messageY, Graphics.LEFT | Graphics.TOP);
		g.drawString("Pass:", this.left, this.passY, Graphics.LEFT | Graphics.TOP);
		g.drawString("Fail:", this.left, this.failY, Graphics.LEFT | Graphics.TOP);
		g.drawString("Error:", this.left, this.errorY, Graphics.LEFT | Graphics.TOP);
		g.drawString("Total:", this.left, this.totalY, Graphics.LEFT | Graphics.TOP);
		g.drawString("Time:", this.left, this.timeY, Graphics.LEFT | Graphics.TOP);
		// Values share one column at valueX, aligned with the labels on the same rows.
		g.drawString(String.valueOf(ErrorHandler.getPassCount()), this.valueX, this.passY, Graphics.LEFT | Graphics.TOP);
		g.drawString(String.valueOf(ErrorHandler.getFailCount()), this.valueX, this.failY, Graphics.LEFT | Graphics.TOP);
		g.drawString(String.valueOf(ErrorHandler.getErrorCount()), this.valueX, this.errorY, Graphics.LEFT | Graphics.TOP);
		g.drawString(String.valueOf(ErrorHandler.getTotal()), this.valueX, this.totalY, Graphics.LEFT | Graphics.TOP);
		g.drawString(String.valueOf(ErrorHandler.getElapsedTime()) + "ms", this.valueX, this.timeY, Graphics.LEFT | Graphics.TOP);
	}

	public final void commandAction(final Command command, final Displayable displayable) {
		//Exit
		if(command.getLabel().equals("Exit")) {
			// destroyApp runs before notifyDestroyed so the test MIDlet can clean up before it
			// signals its end.
			this.test.destroyApp(true);
			this.test.notifyDestroyed();
		} else {
			// A new thread keeps the event thread free while the tests run; each press starts
			// another one.
			final Thread thread = new Thread(this);
			thread.start();
		}
	}

	public final void run() {
		ErrorHandler.runTests();
		this.test.test();
	}
}
