/*
 * Runs the desktop client that collects secure mail. main reads one command-line switch and shows
 * an optional splash while the frame is built, then does one of three things: runs the setup
 * wizard, shows the frame and starts a collection at once when the stored Lag setting is positive,
 * or just shows the frame. The constructor finds the base directory, checks a lock file and exits
 * if another instance holds it, and reads the polling settings before building the Swing layout. A
 * collection runs on a background thread: getConnection reads the connection settings, connectDUN
 * dials when dial-up applies, then a SecureMailSession streams its messages into the output area.
 * Afterwards the buttons are re-enabled on the event thread, and either the line is hung up or a
 * timed shutdown begins. Shared flags (dnlding, reDialling, neConnected, autoQuit) tie these
 * threads to shutShop, which may ask the user before exiting.
 */
package com.priraria.secure;

import au.com.priraria.secure.configuration.SettingsFile;
import au.com.priraria.secure.configuration.UnstoredSettingException;

import com.priraria.secure.gui.SecureMailFrame_AboutBox;
import com.priraria.secure.gui.SplashScreen;
import com.priraria.secure.gui.SplashScreen2D;
import com.priraria.secure.helpers.RemoveOldApp;
import com.priraria.secure.settings.SecureInfo;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * Acts as Observer of the NetworkEstablisher, so the establisher's status notifications reach the
 * output area through update.
 */
public class SecureMailFrame extends JFrame implements Observer
{

	/**
	 * Written by MessageHandler's constructor, so this frame-level field holds whatever text area
	 * the latest handler was given.
	 */
	private JTextArea jTextArea;

	/**
	 * Subscriber handed to each SecureMailSession; HandleMessage appends session output to the
	 * text area passed to the constructor.
	 */
	public class MessageHandler implements IMessageSubscriber
	{
		public void HandleMessage(String outputMessage)
		{
			// Moving the caret to the end of the text scrolls the output view to the newest line.
			jTextArea.append(outputMessage + "\n");
			jTextArea.setCaretPosition
			(jTextArea.getText().length());
		}

		public void HandleError(String outputMessage)
		{
		}

		public MessageHandler(JTextArea ta)
		{
			jTextArea = ta;
		}
	}

	JPanel contentPane;
	BorderLayout borderLayout1 = new BorderLayout();
	JPanel bottomPanel = new JPanel();
	GridLayout gridLayout1 = new GridLayout();
	JLabel logoLabel = new JLabel();
	JPanel buttonPanel = new JPanel();
	FlowLayout flowLayout1 = new FlowLayout();
	JButton aboutButton = new JButton();
	JButton exitButton = new JButton();
	JLabel buildingLabel = new JLabel();
	JPanel mainPanel = new JPanel();
	BorderLayout borderLayout2 = new BorderLayout();
	JButton collectButton = new JButton();
	JScrollPane outputScrollPane = new JScrollPane();
	JTextArea outputArea = new JTextArea();
	TitledBorder outputBorder;
	/**
	 * session created for the current collection
	 */
	SecureMailSession sms;

	JButton setupButton = new JButton();

	//used for finding settings file
	String SETTINGS_FILE = SecureInfo.SETTINGS_FILE_NAME;
	String SequenceFile = SecureInfo.SEQUENCE_FILE_NAME;
	/**
	 * Unlike the settings and sequence files, the constructor does not prefix this path with the
	 * base directory, so missingSettings uses it as given.
	 */
	String SERVICE_NOTIFIER_FILE = SecureInfo.SERVICE_NOTIFIER_FILE;

	//if true, quit after processing. if false, stay open
	private boolean autoQuit = false;

	//network establisher object if applicable
	private NetworkEstablisher ne;

	//set to true if the network Establisher will be usable
	private boolean neUsable = false;
	//set to true if the network establisher exists
	private boolean neCreated = false;
	//set to true if connection has been made
	private boolean neConnected = false;
	//if true, network establisher will be disabled
	private static boolean blNoDUN = true;
	//set to true if the program is checking mail
	private boolean dnlding = false;

	//set to true while the modem is dialling
	private boolean reDialling = false;
	//popup for right-click
	JPopupMenu operationPopUp = new JPopupMenu();
	JMenuItem copyMenuItem = new JMenuItem();
	Border border1;
	TitledBorder titledBorder1;
	JMenuItem copyAllMenuItem = new JMenuItem();
	JMenuItem aboutMenuItem = new JMenuItem();
	//System properties
	Properties props;
	//if this is running on windows, dialups are worth being created
	private boolean windowsClient = false;

	/**
	 * Loop condition of the polling thread started by launchPollTimer; no code in this class sets
	 * it to false.
	 */
	boolean blOkayToContinue = true;
	/**
	 * Minutes between polls; getPollSettings overwrites it with PollMins from the settings file,
	 * or with the default if reading fails.
	 */
	int intPollMinutes = 5;
	/**
	 * When true, show starts the polling thread, and each finished collection hangs up instead of
	 * scheduling a shutdown.
	 */
	boolean usePolling = false;

	/**
	 * Created in the constructor before any UI is built; shutShop terminates it just before
	 * System.exit.
	 */
	private LockFileWatcher lfw = null;

	private JFrame thisFrame = this;

	/**
	 * Set from the second and third command-line arguments in wizard mode and passed to every
	 * wizard that startWizard opens.
	 */
	private static String newUserUsername = "";
	private static String newUserPassword = "";

	/**Construct the frame*/
	public SecureMailFrame(boolean quietMode)
	{

		// Delegates with wizardMode false, so on this path the "already running" warning for the
		// wizard is never shown.
		this(quietMode, false);

	}

	public SecureMailFrame(boolean quietMode, boolean wizardMode)
	{

		//set base directory properties and get system properties
		props = System.getProperties();
		// An installer-supplied install directory is used first; otherwise the working directory,
		// canonical where possible and absolute if canonicalisation throws.
		String stTmpBaseDir = props.getProperty("lax.root.install.dir");

		if (stTmpBaseDir == null)
		{
			try
			{
				stTmpBaseDir = (new File(".")).
				getCanonicalPath();
			}
			catch (Exception ex)
			{
				stTmpBaseDir = (new File(".")).getAbsolutePath();
			}
		}

		// props is the live system property set, so this put is what lets the lock-file path below
		// read popper.BaseDir back through System.getProperty.
		props.put("popper.BaseDir", stTmpBaseDir);

		// From here on both paths are absolute; for example, base /opt/app gives /opt/app plus the
		// separator plus the settings file name.
		SETTINGS_FILE = stTmpBaseDir + File.separator + SETTINGS_FILE;
		SequenceFile = stTmpBaseDir + File.separator + SequenceFile;

		//set lock file watcher and check the lockfile for the existence of the program
		lfw = new LockFileWatcher(System.getProperty("popper.BaseDir") +
		File.separator + SecureInfo.LOCK_FILE_NAME);

		// The lock check runs before any UI is constructed, so a second instance exits before it
		// builds a window.
		int lockRet = lfw.checkLockFile(quietMode);

		// LOCK_EXIT means the process must stop; in wizard mode the user is told why before the
		// exit with status 1.
		if (lockRet == LockFileWatcher.LOCK_EXIT)
		{
			if (wizardMode)
			{
				JOptionPane.showMessageDialog(this,  "You cannot run the Configuration Wizard while " + SecureInfo.PRODUCT_NAME + " is running.\nPlease close " + SecureInfo.PRODUCT_NAME + " then run the Configuration Wizard again", SecureInfo.PRODUCT_NAME + " is already running!", JOptionPane.WARNING_MESSAGE);
			}

			System.exit(1);
		}

		// Case-insensitive match on the OS name; checkNEable below reads windowsClient, so this
		// flag must be set first.
		if (props.getProperty("os.name").toLowerCase().indexOf("windows") != -1)
		{
			windowsClient = true;
		}

		//check that a DUN operation can be performed
		checkNEable();

		//check if the program should automatically check mail
		getPollSettings();

		//ensure that window events are handled
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);

		// A failure in jbInit is only printed, and construction continues with whatever layout was
		// built.
		try
		{
			jbInit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		//set default button (button that is pressed when Enter is hit)
		getRootPane().setDefaultButton(collectButton);
		// Centring reads getSize, so it has to follow jbInit, which sets the frame size.
		centerFrame();

	}

	/**Component initialization*/
	private void jbInit() throws Exception
	{
		// Builds the layout: the output area and Collect button in the centre, the logo and the
		// Setup, About and Exit buttons in a bottom grid, a picture on the west, and the
		// right-click popup for the output area.
		contentPane = (JPanel) this.getContentPane();
		outputBorder = new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(148, 145, 140)), "Client Output");
		border1 = BorderFactory.createEmptyBorder();
		titledBorder1 = new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(142, 142, 142)), "");
		contentPane.setLayout(borderLayout1);
		this.getContentPane().setBackground(new Color(238, 238, 238));
		// Closing goes through processWindowEvent to shutShop, which may refuse.
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		this.setResizable(false);

		// The fixed size depends on the platform; the frame is not resizable except in wizard
		// mode, where main turns resizing back on.
		if (System.getProperty("os.name").startsWith("Windows"))
			this.setSize(new Dimension(471, 326));
		else this.setSize(new Dimension(612, 358));

		this.setTitle(SecureInfo.PRODUCT_NAME);
		this.setIconImage(new ImageIcon(this.getClass().getResource(SecureInfo.IMG_PROMEDNET_ICON)).getImage());
		bottomPanel.setLayout(gridLayout1);
		// Two columns: the logo on the left, the button panel on the right.
		gridLayout1.setColumns(2);
		logoLabel.setIcon(new ImageIcon(this.getClass().getResource(SecureInfo.IMG_PROMEDNET_LOGO)));
		buttonPanel.setLayout(flowLayout1);
		aboutButton.setText("About");

		aboutButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				aboutButton_actionPerformed(e);
			}
		}

		);

		exitButton.setText("Exit");
		exitButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				exitButton_actionPerformed(e);
			}
		}

		);

		buildingLabel.setAlignmentX((float) 0.5);
		buildingLabel.setHorizontalAlignment(SwingConstants.CENTER);
		buildingLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		buildingLabel.setIcon(new ImageIcon(this.getClass().getResource(SecureInfo.IMG_SMFMAIN_PIC)));
		mainPanel.setLayout(borderLayout2);

		collectButton.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 20));
		collectButton.setSelected(true);
		collectButton.setText("Collect Secure Mail");
		collectButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				collectButton_actionPerformed(e);
			}
		}

		);

		outputArea.setWrapStyleWord(true);
		outputArea.setLineWrap(true);
		outputArea.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 12));
		outputArea.setBorder(null);
		outputArea.setToolTipText("");
		outputArea.setBackground(new Color(238, 238, 238));
		// Read-only; text arrives only through outputFormattedString and MessageHandler.
		outputArea.setEditable(false);

		outputArea.addMouseListener(new java.awt.event.MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				outputArea_mouseClicked(e);
			}
		}

		);

		outputScrollPane.setBorder(outputBorder);
		flowLayout1.setAlignment(FlowLayout.RIGHT);
		outputBorder.setTitleFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 11));
		outputBorder.setTitleColor(Color.black);
		setupButton.setText("Setup");
		setupButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				setupButton_actionPerformed(e);
			}
		}

		);

		copyMenuItem.setText("Copy");
		copyMenuItem.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				copyMenuItem_actionPerformed(e);
			}
		}

		);

		operationPopUp.setLabel("foo");
		operationPopUp.setBorder(null);
		// The invoker is the output area, matching where outputArea_mouseClicked shows the popup.
		operationPopUp.setInvoker(outputArea);
		copyAllMenuItem.setText("Copy All");
		copyAllMenuItem.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				copyAllMenuItem_actionPerformed(e);
			}
		}

		);

		aboutMenuItem.setText("About");
		aboutMenuItem.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				aboutMenuItem_actionPerformed(e);
			}
		}

		);
		contentPane.setBackground(new Color(238, 238, 238));
		borderLayout1.setHgap(10);
		borderLayout1.setVgap(10);
		contentPane.add(mainPanel, BorderLayout.CENTER);
		mainPanel.add(collectButton, BorderLayout.SOUTH);
		mainPanel.add(outputScrollPane, BorderLayout.CENTER);
		outputScrollPane.getViewport().add(outputArea, null);
		contentPane.add(bottomPanel, BorderLayout.SOUTH);
		bottomPanel.add(logoLabel, null);
		bottomPanel.add(buttonPanel, null);
		buttonPanel.add(setupButton, null);
		buttonPanel.add(aboutButton, null);
		buttonPanel.add(exitButton, null);
		contentPane.add(buildingLabel, BorderLayout.WEST);
		operationPopUp.add(copyMenuItem);
		operationPopUp.add(copyAllMenuItem);
		operationPopUp.addSeparator();
		operationPopUp.add(aboutMenuItem);
	}

	//Overridden so we can exit when window is closed
	protected void processWindowEvent(WindowEvent e)
	{
		// super runs first, so the event is still dispatched to window listeners before shutShop
		// may end the process.
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING)
		{
			shutShop(0);
		}
	}

	//Main method

	public static void main(String[] args)
	{

		try
		{
			// If the native look and feel cannot be applied, the error is printed and the default
			// look and feel stays in place.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (ClassNotFoundException e)
		{ e.printStackTrace(); }
		catch (InstantiationException e)
		{ e.printStackTrace(); }
		catch (IllegalAccessException e)
		{ e.printStackTrace(); }
		catch (UnsupportedLookAndFeelException e)
		{ e.printStackTrace(); }

		if (System.getProperty("os.name").toLowerCase().indexOf("mac") != -1)
		{
			RemoveOldApp.delete_old_app_osx();
		}

		try
		{
			boolean newJava = true;

			// Lexical string comparison picks the splash class: versions sorting below 1.2.0 use
			// SplashScreen, all others use SplashScreen2D.
			if (System.getProperty("java.version").compareTo("1.2.0") < 0)
			{
				newJava = false;
			}

			boolean updated = false;
			boolean blWizard = false;
			boolean blQuiet = false;
			boolean blShowSplash = true;

			// Only the first argument selects a mode, by case-insensitive substring match, so
			// -wizard and WIZARD both match; unrecognised text shows the usage dialog and exits
			// with status 1.
			if (args.length > 0)

			{
				if (args[0].toLowerCase().indexOf("wizard") != -1)
				{
					blWizard = true;

					if (args.length > 1)
						if (args[1].toLowerCase().indexOf("nodun") != -1)
							blNoDUN = true;


					// With at least three arguments, the second and third are lower-cased and kept
					// as the credentials passed to the wizard.
					if (args.length > 2)
					{
						newUserUsername = args[1].toLowerCase();
						newUserPassword = args[2].toLowerCase();
					}
				}
				else if (args[0].toLowerCase().indexOf("updated") != -1)
					updated = true;
				else if (args[0].toLowerCase().indexOf("quiet") != -1)
				{
					// Quiet mode also turns off the splash.
					blQuiet = true;
					blShowSplash = false;
				}

				else if (args[0].toLowerCase().indexOf("nosplash") != -1)
					blShowSplash = false;
				else if (args[0].toLowerCase().indexOf("nodun") != -1)
					blNoDUN = true;

				else
				{
					JOptionPane.showConfirmDialog(null, "Invalid argument '" + args[0] + "'\npossible arguments are:\n   -wizard (start wizard)\n   -quiet (do not warn if already running, just quit)\n   -nodun (disable dial up networking)\n   <none> (run Secure Mail Client)", "Invalid Argument!", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null);
					System.exit(1);
				}
			}

			JFrame splashParent = new JFrame();
			SecureMailFrame smf;

			if (newJava)
			{
				SplashScreen2D splashScreen = null;

				if (blShowSplash)
				{
					splashScreen =
					new SplashScreen2D(splashParent, SecureInfo.IMG_SPLASH_PIC, false);
				}

				// The frame is built while the splash is visible, so the lock check and the
				// settings reads happen behind it; delaySecs then runs before the splash is
				// disposed.
				smf = new SecureMailFrame(blQuiet, blWizard);

				if (blShowSplash)
				{
					splashScreen.delaySecs(SecureInfo.SPLASH_DELAY);
				}

				if (blShowSplash)
				{
					splashScreen.dispose();
				}
			}
			else
			{
				SplashScreen splashScreen = null;

				if (blShowSplash)
				{
					splashScreen = new SplashScreen(splashParent, SecureInfo.IMG_SPLASH_PIC);
				}

				smf = new SecureMailFrame(blQuiet, blWizard);

				if (blShowSplash)
				{
					splashScreen.delaySecs(SecureInfo.SPLASH_DELAY);
				}

				if (blShowSplash)
				{
					splashScreen.dispose();
				}
			}

			// Build-time flag; when set, a modal reminder appears before any further startup step.
			if (SecureInfo.TEST_VALUES_SET)
			{
				Object[] testOptions =
				{"Thanks for reminding me..."};
				JOptionPane.showOptionDialog(null, "Just to remind you...\nThis build has some test values in it\nso should not be released to clients!", "Test Reminder", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, testOptions, testOptions[0]);
			}

			// shutShop returns without exiting only while a dial or download is in progress and
			// the user declines, so the code after this block is normally not reached in wizard
			// mode.
			if (blWizard)
			{
				smf.setResizable(true);

				smf.startWizard();
				smf.shutShop(0);
			}

			if (updated)
			{
				String stBaseDir = System.getProperty("lax.root.install.dir");

				if (stBaseDir == null)
					stBaseDir = ".";

				// After an update, the wizard opens on the settings file under the install
				// directory, or under the working directory, with empty credentials.
				new SecureMailWizard(smf, stBaseDir + File.separator + SecureInfo.SETTINGS_FILE_NAME, true, "", "");
			}

			// A positive Lag means auto-collect: the frame is shown (iconified first if
			// configured) and a collection starts at once, and startCollect then sets autoQuit
			// because Lag is positive.
			int lag = smf.getLag();

			if (lag > 0)
			{
				if (smf.shouldBeMinimized())
				{
					smf.setState(Frame.ICONIFIED);
				}

				// show is overridden below, so this call also starts the polling thread when
				// polling is enabled.
				smf.show();
				smf.startCollect();
			}
			else
			{
				smf.show();
			}
		}
		catch (ThreadDeath d)
		{}

	}

	void exitButton_actionPerformed(ActionEvent e)
	{
		shutShop(0);
	}

	void collectButton_actionPerformed(ActionEvent e)
	{
		// autoQuit is cleared here, but startCollect sets it again when Lag is positive, so a
		// manual click still ends in a timed shutdown in that case.
		autoQuit = false;
		startCollect();
	}

	/**
	 * Runs one collection on a new thread so the event thread stays responsive; startCollect
	 * disables Setup and Collect before calling this.
	 */
	private void outputThreadLauncher()
	{
		Runnable outputRunner = new Runnable()
		{
			public void run()
			{
				MessageHandler messageHandler = new MessageHandler(outputArea);

				// While this flag is set, shutShop asks for confirmation before exiting.
				dnlding = true;

				try
				{
					// An empty vector means no dial-up connection is configured or the settings
					// could not be read, so the session starts directly; otherwise it holds entry,
					// user and scrambled password for connectDUN.
					Vector dunVec = getConnection(false, null);

					if (!dunVec.isEmpty())
					{

						//========================= begin dial-up decision =======================
						String error;

						//attempting connection
						if ((error = connectDUN(dunVec)) == null)
						{
							//successfully connected or not attempted at all
							// construct a new session object

							try
							{
								// Any setup failure from the session constructor or initiate is
								// treated as incomplete settings: the user is offered the wizard
								// and autoQuit is cleared so the window stays open.
								sms = new
								SecureMailSession(SETTINGS_FILE, SequenceFile);

								// Subscribing before initiate lets messages sent during the run
								// reach the output area.
								sms.subscribeToSession(messageHandler);

								// and initiate it
								sms.initiate();
							}
							catch (IOException ioe)
							{
								ioe.printStackTrace();
								missingSettings();
								autoQuit = false;
							}
							catch (NoSuchTransportException nste)
							{
								nste.printStackTrace();
								missingSettings();
								autoQuit = false;
							}
							catch (UnstoredSettingException use)
							{
								use.printStackTrace();
								missingSettings();
								autoQuit = false;
							}
						}
						else
						{
							//connection was not made
							neConnected = false;
							// The error text is shown and no session is created; for example,
							// "Connection cancelled" appears when the credentials dialog was
							// dismissed.
							outputFormattedString(error);
						}
						//========================= end dial-up decision =======================
					}
					else
					{
						// construct a new session object

						try
						{
							// Same session setup and failure handling as in the dial-up branch
							// above.
							sms = new
							SecureMailSession(SETTINGS_FILE, SequenceFile);

							sms.subscribeToSession(messageHandler);

							// and initiate it
							sms.initiate();
						}
						catch (IOException ioe)
						{
							ioe.printStackTrace();
							missingSettings();
							autoQuit = false;
						}
						catch (NoSuchTransportException nste)
						{
							nste.printStackTrace();
							missingSettings();
							autoQuit = false;
						}
						catch (UnstoredSettingException use)
						{
							use.printStackTrace();
							missingSettings();
							autoQuit = false;
						}
					}
				}
				catch (Exception e)
				{
					// Any other failure is only printed; the button re-enable step below still
					// runs.
					e.printStackTrace();
				}

				// Button state and the follow-up action run on the event thread; Exit is
				// re-enabled here because connectDUN leaves it disabled if dialling throws.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						setupButton.setEnabled(true);
						collectButton.setEnabled(true);
						exitButton.setEnabled(true);
						dnlding = false;

						// With polling, the line is hung up and the window waits for the next
						// poll; otherwise an auto-collect schedules a shutdown after Lag seconds.
						if ( usePolling )
						{
							hangup();
						}
						else if (autoQuit)
						{
							sleepAndDestroyThread();
						}
					}
				}

				);
			}
		};

		Thread outputThread = new Thread(outputRunner, "background output");
		outputThread.start();
	}

	void aboutButton_actionPerformed(ActionEvent e)
	{
		showAboutBox();
	}

	void outputArea_mouseClicked(MouseEvent e)
	{
		// The menu opens on either the platform popup trigger or a right-button click; Copy is
		// enabled only when some text is selected.
		if (e.isPopupTrigger() || SwingUtilities.isRightMouseButton(e))
		{
			operationPopUp.show(outputArea, e.getX(), e.getY());
			if (outputArea.getSelectedText() == null)
				copyMenuItem.setEnabled(false);
			else
				copyMenuItem.setEnabled(true);
		}
	}

	void setupButton_actionPerformed(ActionEvent e)
	{
		// Opening setup cancels any pending automatic exit.
		autoQuit = false;
		startWizard();
	}

	private void centerFrame()
	{
		// The frame size is clamped to the screen before centring, so an oversized frame is placed
		// at the top-left corner rather than at negative coordinates.
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

		Dimension frameSize = this.getSize();

		if (frameSize.height > screenSize.height)
		{
			frameSize.height = screenSize.height;
		}

		if (frameSize.width > screenSize.width)
		{
			frameSize.width = screenSize.width;
		}

		//centre frame

		setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
	}

	private void startWizard()
	{
		// The wizard works on the absolute settings path and receives any credentials given on the
		// command line.
		SecureMailWizard smw = new SecureMailWizard(this, SETTINGS_FILE, false, newUserUsername, newUserPassword);

		smw.setLocationRelativeTo(this);
		smw.show();
	}

	private void missingSettings()
	{
		Object[] options =
		{"Yes", "No"};

		try
		{
			// Writes a marker to the notifier file before asking the user; a failed write is
			// ignored so the dialog still appears.
			FileWriter lastRun = new FileWriter(SERVICE_NOTIFIER_FILE);
			lastRun.write("ConfigFileError");
			lastRun.close();
		}
		catch (Exception e)
		{}

		int status = JOptionPane.showOptionDialog(this, "Could not find all the settings in the configuration file!\nRun the wizard now to correct this problem?", "Settings not found", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
		// Index 0 is Yes; closing the dialog returns -1, which skips the wizard.
		if (status == 0)
			startWizard();
	}

	private boolean shouldBeMinimized()
	//checks config file for this but returns false
	//if java version < 1.2
	{
		// If loading the file or finding DisplayState fails, DEF_DISPLAY_STATE is used; only the
		// exact text Minimized can yield true.
		SettingsFile sf = new
		SettingsFile(SETTINGS_FILE, SecureInfo.VERSION, SecureInfo.BUILD);

		String displayState = new String();
		try
		{
			sf.load();

			sf.checkSettings("DisplayState");

			displayState = (String) sf.get("DisplayState");

		}
		catch (Exception e)
		{
			displayState = SecureInfo.DEF_DISPLAY_STATE;
		}

		// java.version is compared as a string, so 1.4.2 passes and 1.1.8 does not.
		if (displayState.compareTo("Minimized") == 0 &&

		props.getProperty("java.version").compareTo("1.2") >= 0)
			return true;
		else
			return false;
	}

	private int getLag()
	{
		// Re-reads the settings file on every call; a missing file, a missing key or a non-numeric
		// value returns DEF_LAG. delaySecs treats the value as seconds, and other callers only
		// test whether it is positive.
		SettingsFile sf = new
		SettingsFile(SETTINGS_FILE, SecureInfo.VERSION, SecureInfo.BUILD);
		try
		{
			sf.load();
			sf.checkSettings("Lag");
			return new Integer((String) sf.get("Lag")).intValue();
		}
		catch (Exception e)
		{
			return SecureInfo.DEF_LAG;
		}
	}

	private void getPollSettings()
	{

		// Both keys must be present and PollMins must parse. Any exception resets both values to
		// their defaults, so a bad PollMins also discards a Polling value that was already read;
		// new Boolean yields true only for the text true, ignoring case.
		SettingsFile sf = new
		SettingsFile(SETTINGS_FILE, SecureInfo.VERSION, SecureInfo.BUILD);

		try
		{
			sf.load();
			sf.checkSettings("Polling");
			sf.checkSettings("PollMins");

			usePolling = new Boolean((String) sf.get("Polling")).booleanValue();
			intPollMinutes = new Integer((String)sf.get("PollMins")).intValue();
		}
		catch (Exception e)
		{
			usePolling = SecureInfo.DEF_USE_POLLING;
			intPollMinutes = SecureInfo.DEF_POLL_MINUTES;
		}

	}

	private void startCollect()
	{
		// autoQuit is only ever set here, never cleared, so a finished collection schedules a
		// shutdown.
		if (getLag() > 0)
			autoQuit = true;

		setupButton.setEnabled(false);
		collectButton.setEnabled(false);

		outputThreadLauncher();
	}

	/**
	 * Waits on this frame's monitor; no code in this class notifies it, so the full delay passes
	 * unless the thread is interrupted. A delay of 0 blocks until notified, and a negative one
	 * throws and is printed.
	 */
	private synchronized void delaySecs(int delay)
	{
		try
		{
			wait(delay * 1000);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void sleepAndDestroyThread()
	{
		// Waits Lag seconds off the event thread, then exits only if autoQuit is still set, so
		// opening About or Setup during the wait cancels the shutdown.
		Runnable sadRunner = new Runnable()
		{
			public void run()
			{
				delaySecs(getLag());
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						if (autoQuit)
							shutShop(0);
					}
				}

				);
			}
		};

		Thread sadThread = new Thread(sadRunner, "Sleep and Destroy Thread");
		sadThread.start();
	}

	/**
	 * While dialling, only "Kill Dialler and Exit" continues to exit; any other choice returns.
	 * While downloading, only No returns, and closing that dialog exits.
	 */
	private void shutShop(int status)
	{
		if (reDialling)
		{
			Object[] options =
			{"I'll wait", "Kill Dialler and Exit"};
			int optionStatus = JOptionPane.showOptionDialog(this, "Your modem is currently dialling your ISP.\nExiting while the modem is dialling is not recommended.\nWhat would you like to do?", "Still Dialling", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
			if (optionStatus == 1)
			{
				try
				{
					ne.diallerHangup();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					JOptionPane.showConfirmDialog(this, "Unable to kill dialler process. Exiting", "SecureMail Client Error", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
				}
			}
			else
				return;
		}
		else if (dnlding)
		{
			Object[] options =
			{"Yes", "No"};
			int optionStatus = JOptionPane.showOptionDialog(this, "You are still downloading messages!\nAre you sure you want to exit?", "Download in progress", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
			if (optionStatus == 1)
				return;
		}

		// The lock is released last, right before System.exit, so another instance cannot start
		// while this one is still hanging up.
		hangup();

		lfw.terminate();
		System.exit(status);
	}

	/**
	 * Registers this frame as observer so the establisher's status strings appear through update;
	 * if construction throws, neCreated stays false and the next caller tries again.
	 */
	private void createNE()
	{
		try
		{
			ne = new NetworkEstablisher();
			ne.addObserver(this);
			neCreated = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns an empty vector when dial-up is unusable or the listing fails; the establisher is
	 * created on first use.
	 */
	public Vector getDunEntries()
	{
		Vector tmpVector = new Vector();
		if (neUsable)
		{
			if (!neCreated)
				createNE();

			try
			{
				tmpVector = ne.listEntries();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return tmpVector;
	}

	public Vector getOldSettings()
	{
		Vector tmpVector = new Vector();
		if (neUsable)
		{
			if (!neCreated)
				createNE();

			try
			{
				tmpVector = ne.getOldSettings();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return tmpVector;
	}

	/**
	 * Creates the establisher the same way as getDunEntries; yields an empty string when dial-up
	 * is unusable or the call throws.
	 */
	public String getMDSavePath()
	{
		String tmpString = new String();
		if (neUsable)
		{
			if (!neCreated)
				createNE();

			try
			{
				tmpString = ne.getSavePath();
			}
			catch (Exception e){}
		}

		return tmpString;
	}

	/**
	 * Dial-up is usable only on Windows with blNoDUN false; called once from the constructor,
	 * after windowsClient is set.
	 */
	private void checkNEable()
	{
		if (windowsClient && !blNoDUN)
		{
			neUsable = true;
		}

	}

	/**
	 * The result is empty when no dial-up connection is configured or the settings cannot be read;
	 * otherwise it holds the entry name, DUN username and scrambled password, with null where a
	 * value is unknown. Three nulls signal a cancelled dialog.
	 */
	private Vector getConnection(boolean showDialog, String username)
	{
		Vector dunVec = new Vector();

		SettingsFile sf = new
		SettingsFile(SETTINGS_FILE, SecureInfo.VERSION, SecureInfo.BUILD);
		try
		{
			sf.load();

			// The dialog receives the username recovered from the dialler error; confirming
			// switches Connection to AuthDUN, which is written to disk only when the dialog's save
			// status is set.
			if (showDialog)
			{
				DUNAuthDialog dad = new DUNAuthDialog(false, username);
				dad.setLocationRelativeTo(this);
				dad.show();
				if (!dad.wasOKPressed())
				{
					dunVec.addElement(null);
					dunVec.addElement(null);
					dunVec.addElement(null);
					return dunVec;
				}

				sf.put("Connection", "AuthDUN");
				if (dad.getSaveStatus())
				{
					sf.save("DUN Settings saved");
				}
			}

			sf.checkSettings("Connection|DunEntry");
			String connString = (String) sf.get("Connection");

			// AuthDUN takes its credentials from the separate DUN settings file and adds nulls if
			// reading it fails; plain DUN always leaves both credential slots null.
			if (connString.indexOf("AuthDUN") == 0)
			{
				dunVec.addElement((String) sf.get("DunEntry"));
				try
				{
					SettingsFile dsf = new
					SettingsFile(SecureInfo.DUNSETTINGSFILE, SecureInfo.VERSION, SecureInfo.BUILD);
					dsf.load();
					dsf.checkSettings("DUNusername");
					dunVec.addElement((String) dsf.get("DUNusername"));
					dsf.checkSettings("DUNpass");
					dunVec.addElement((String) dsf.get("DUNpass"));
				}
				catch (Exception ex)
				{
					dunVec.addElement(null);
					dunVec.addElement(null);
				}

			}
			else if (connString.indexOf("DUN") == 0)
			{
				dunVec.addElement((String) sf.get("DunEntry"));
				dunVec.addElement(null);
				dunVec.addElement(null);
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return dunVec;
	}

	/**
	 * Returns null when the session may proceed: after a dial that reported no error, when already
	 * connected, or when dial-up is unusable. Otherwise returns the error text.
	 */
	private String connectDUN(Vector dunVec)
	{

		String entry = (String) dunVec.elementAt(0);
		if (entry == null)
			return "Connection cancelled";

		String user = (String) dunVec.elementAt(1);
		String pass = DUNAuthDialog.scramble(
		(String) dunVec.elementAt(2), DUNAuthDialog.UNSCRAMBLE);

		if (neUsable)
		{
			if (!neCreated)
				createNE();

			if (!neConnected)
			{
				try
				{
					outputFormattedString("Attempting to dial");
					// While reDialling is set, shutShop offers to kill the dialler; Exit stays
					// disabled for the duration of the connect call.
					reDialling = true;
					exitButton.setEnabled(false);

					System.out.println(entry + ":" + user);
					String errString = ne.connect(entry, user, pass);
					System.out.println("Any errors? " + errString);

					exitButton.setEnabled(true);
					reDialling = false;
					// neConnected is set after any connect call that returns, even one that
					// returned an error string, so hangup will later try to disconnect.
					neConnected = true;

					//if no DUN password was entered, ask for one
					//and try dialling again

					if (	SecureInfo.USE_AUTHDUN
							&& errString != null
							&& errString.indexOf("No Dial Up Networking Password entered for")
							!= -1)
					{
						outputFormattedString(
						"No Dial-Up Networking password entered");
						neConnected = false;
						// The username is whatever follows the last USERNAME: marker; for example,
						// text ending in USERNAME:dialuser gives dialuser, and an empty remainder
						// becomes null.
						String usernameSearch = "USERNAME:";
						String username =
						errString.substring(
						errString.lastIndexOf(usernameSearch)
						+ usernameSearch.length(),
						errString.length());
						if (username.length() < 1)
							username = null;

						// Retries by prompting for credentials and recursing; cancelling the
						// dialog returns "Connection cancelled", which ends the recursion.
						return connectDUN(getConnection(true, username));
					}

					return errString;
				}
				catch (Exception e)
				{
					e.printStackTrace();
					return "Dial-Up Networking Error";
				}

			}
			else
				return null;
		}
		else
			return null;
	}

	//observer updates come from the NetworkEstablisher. It only sends
	// Strings
	// so assume that and send it onto the output method

	public void update(Observable o, Object arg)
	{
		outputFormattedString((String) arg);
	}

	private void outputFormattedString(String message)
	{
		// Drops everything up to the first space, so "+ERROR bad login" becomes "bad login"; with
		// no space, indexOf gives -1 and substring(0) leaves the text unchanged.
		if (message.indexOf("+ERROR") == 0)
			message = message.substring(message.indexOf(" ") + 1);

		// this message is not shown
		if (message.equals("Finishing Up"))
			return;

		// Appends a newline and scrolls to the end, the same way MessageHandler writes session
		// output.
		outputArea.append(message + "\n");
		outputArea.setCaretPosition
		(outputArea.getText().length());

	}

	void copyMenuItem_actionPerformed(ActionEvent e)
	{
		outputArea.copy();
		// Setting the caret to its own position collapses the selection after the copy.
		outputArea.setCaretPosition
		(outputArea.getCaretPosition());
	}

	void copyAllMenuItem_actionPerformed(ActionEvent e)
	{
		outputArea.selectAll();
		outputArea.copy();
		// Moving the caret to the end clears the select-all highlight and scrolls the view to the
		// newest line.
		outputArea.setCaretPosition
		(outputArea.getText().length());
	}

	private void showAboutBox()
	{

		// Opening About cancels a pending automatic exit.
		autoQuit = false;

		SecureMailFrame_AboutBox aboutBox = new
		SecureMailFrame_AboutBox(this);

		aboutBox.setLocationRelativeTo(this);

		aboutBox.show();
	}

	void aboutMenuItem_actionPerformed(ActionEvent e)
	{
		showAboutBox();
	}

	/**
	 * Each cycle clicks Collect, then waits intPollMinutes one-minute intervals and announces the
	 * time left. With 3 minutes it prints 2 minutes, then 1 minute, and the first minute is never
	 * announced.
	 */
	private void launchPollTimer()
	{
		Runnable pollRunner = new Runnable()
		{
			public void run()
			{
				outputFormattedString("Polling server every " +

				intPollMinutes + " minute(s)");

				while (blOkayToContinue)
				{
					outputFormattedString("Polling mailbox...");

					// doClick goes through collectButton_actionPerformed; while a collection is
					// still running the button is disabled, so the click fires no action.
					collectButton.doClick();

					System.out.println("I returned");
					int i = 0;

					while (i < intPollMinutes)
					{

						if (( i != intPollMinutes ) && (i != 0) )
						{
							String stPlural = "s";
							if ( intPollMinutes - i == 1 )
								stPlural = "";

							outputFormattedString(
							"Next poll commences in " +

							(intPollMinutes - i) +
							" minute" + stPlural
							);
						}

						synchronized (this)
						{
							try
							{
								// Each wait lasts one minute on this runnable's own monitor, which
								// nothing notifies; an interruption is swallowed and still counts
								// as a minute.
								wait(60000);
							}
							catch (InterruptedException ie){}
							i++;
						}
					}
				}
			}
		}

		;

		Thread pollThread = new Thread(pollRunner,
		"polling thread");

		pollThread.start();
	}

	/**
	 * Polling starts when the frame is shown, so each call made with usePolling set launches its
	 * own polling thread.
	 */
	public void show()
	{
		super.show();

		if ( usePolling )
			launchPollTimer();
	}

	/**
	 * Does nothing unless a dial was made; if disconnect throws, neConnected stays true.
	 */
	private void hangup()
	{
		if ( neConnected )
			try
			{
				ne.disconnect();
				neConnected = false;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

	}
}
