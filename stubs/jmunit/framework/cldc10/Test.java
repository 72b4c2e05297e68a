/*
 * Stand-in for JMUnit's test MIDlet base class (jmunit.framework.cldc10.Test), which no package
 * registry serves here. It holds only what ResultCanvas and its example call.
 */
package jmunit.framework.cldc10;

import javax.microedition.midlet.MIDlet;

public abstract class Test extends MIDlet {

  public abstract void test();

  public void destroyApp(boolean unconditional) {
  }
}
