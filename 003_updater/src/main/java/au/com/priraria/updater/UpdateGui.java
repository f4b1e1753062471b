/*
 * Entry point that shows an animated splash window, puts updater progress text on it, and asks the
 * Updater to check for updates and apply them. main prints any exception and exits with status 1;
 * otherwise the finally block exits with 0.
 */
package au.com.priraria.updater;

import au.com.priraria.secure.configuration.UnstoredSettingException;

import java.io.IOException;

import javax.swing.JFrame;

public class UpdateGui {

	SplashScreen2D splashScreen;
    Updater updater = new Updater();
	
	public UpdateGui() throws IOException, UnstoredSettingException {
		splashScreen = new SplashScreen2D(new JFrame(), "/com/priraria/images/pictures/splash.jpg", true);
        // Routes each progress message onto the splash window through the handler below.
        updater.subscribeToMessage(new GuiMessageHandler(splashScreen));
    }

    public void performUpdate() throws IOException {
        updater.checkForUpdates();
        updater.applyUpdates();
    }

    public void dispose(){
        if (splashScreen != null){
            splashScreen.dispose();
        }
    }

	public static void main(String args[]) throws IOException, UnstoredSettingException {
	    try{
            UpdateGui gui = new UpdateGui();
            gui.performUpdate();
            gui.dispose();
        }
        catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
        finally{
            // exit runs however the update ends (a failure has already exited with 1 above), so the
            // AWT threads cannot keep the process alive.
            System.exit(0);
        }
    }
	
	class GuiMessageHandler implements IMessageSubscriber {
		
		SplashScreen2D splashScreen;
		
		public GuiMessageHandler(SplashScreen2D splash){
			splashScreen = splash;
		}

		@Override
		public void HandleMessage(String outputMessage) {
			// paint redraws the backing image with the current message on each animation frame, so
			// the new text shows on the next repaint.
			splashScreen.message = outputMessage;
			// Waits on the splash window's monitor for about 500 ms, which holds the updater's
			// thread before it continues.
			splashScreen.delaySecs(500);
		}

		@Override
		public void HandleError(String outputMessage) {
			//Errors are not shown on the splash screen
		}

	}

}
