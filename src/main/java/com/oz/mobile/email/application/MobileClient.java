/*
 * Acts as the MIDlet entry point. The constructor registers this MIDlet with the app and screen
 * layers, loads the session and skins, and shows a splash screen. startApp then runs the shared
 * splash controller on its own thread. Pause and destroy forward to whatever controller
 * AbstractMidletApp.instance holds, and showMainScreen replaces that with a MainController.
 */
package com.oz.mobile.email.application;

import emailapp.display.MainController;
import emailapp.display.SplashController;
import emailapp.listener.AbstractMidletApp;
import emailapp.prefs.AccountManager;
import emailapp.ui.ScreenManager;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MobileClient extends MIDlet {

    public MobileClient () {
        super();

        // Both registrations come before any screen work, because ScreenManager synchronizes on
        // this MIDlet and gets its Display from it when it lazily builds the canvas.
        AbstractMidletApp.midlet = this;
        ScreenManager.setMidlet(this);
        Display display;
        SplashController controller;
        AccountManager.getSession();
        AccountManager.loadSkins();
        display = Display.getDisplay(this);
        // The controller is published through the static field so that startApp can reach it
        // later.
        SplashController.instance = controller = new SplashController(display, this);
        controller.showSplash();
    }

    protected void startApp () {
        SplashController splash;

        AccountManager.getSession();
        splash = SplashController.instance;
        // Each startApp call creates and starts a new thread on the same splash controller;
        // priority 1 equals Thread.MIN_PRIORITY.
        splash.mainThread = new Thread(splash);
        splash.mainThread.setPriority(1);
        splash.mainThread.start();
    }

    protected void pauseApp () {
        AbstractMidletApp.instance.stopAll();
    }

    public void destroyApp (boolean unconditional) {
        AbstractMidletApp.instance.shutdown();
    }

    public final void showMainScreen () {
        Display d;
        MainController mc;

        d = Display.getDisplay(this);
        AbstractMidletApp.instance = mc = new MainController(d, this, true);
        mc.getStatus();
    }

    public static void resumeScreen () {
        // resume() runs only when start2() returns false.
        if (!AbstractMidletApp.instance.start2()) {
            AbstractMidletApp.instance.resume();
        }
    }

}
