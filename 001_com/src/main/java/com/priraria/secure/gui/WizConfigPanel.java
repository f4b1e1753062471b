/*
 * Builds the wizard's configuration panel, where users enter credentials and save paths, then
 * checks them and prepares each user's encryption keys. The constructor calls jbInit, which
 * creates the two bordered sub-panels with absolute positions, and then fills one user row per
 * stored account through addUser. The row layout depends on the shared lastUserYPos, currentYSize
 * and moveableComponents, so jbInit has to run before any addUser call. validateSettings starts a
 * background thread that walks wizUserCollectionHelpers, checks each row's login, and generates,
 * copies and sends a key pair if the user has none. The thread saves the settings and closes the
 * parent only when failed_login is still false at the end.
 */
package com.priraria.secure.gui;

import au.com.priraria.secure.configuration.SettingsFile;

import com.priraria.secure.SecureMailWizard;
import com.priraria.secure.encryption.BouncyCastleKeyGen;
import com.priraria.secure.helpers.MultiUserParser;
import com.priraria.secure.helpers.UIScale;
import com.priraria.secure.sessions.HttPopSession;
import com.priraria.secure.settings.SecureInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.apache.commons.io.FileUtils;

public class WizConfigPanel extends JPanel {
	SecureMailWizard mParent;
	BorderLayout borderLayout1 = new BorderLayout();
	TitledBorder configBorder;
	TitledBorder authBorder;
	TitledBorder savepathBorder = new TitledBorder("");
	/**
	 * Each icon path starts with the popper.BaseDir system property; if that property is unset,
	 * string concatenation puts the literal text "null" at the start of the path.
	 */
	ImageIcon imageLoading = new ImageIcon(System.getProperty("popper.BaseDir")+File.separator+SecureInfo.BINDIR+File.separator+"load.gif");
	ImageIcon imageError = new ImageIcon(System.getProperty("popper.BaseDir")+File.separator+SecureInfo.BINDIR+File.separator+"error.png");
	ImageIcon imageOk = new ImageIcon(System.getProperty("popper.BaseDir")+File.separator+SecureInfo.BINDIR+File.separator+"ok.png");
	JLabel labelLoading;
	/**
	 * Set by generateKeyPair and read by the validation thread; true means the key rings already
	 * existed, so the copy-and-send steps are skipped.
	 */
	private boolean isGenerated = false;
	/**
	 * Key ring file names from SecureInfo.PUBRINGNAME and SECRINGNAME are appended to these
	 * directory prefixes, so each user gets their own pair of files.
	 */
	String pubKeyDir = System.getProperty("popper.BaseDir") + File.separator + SecureInfo.CRYPTODIR + File.separator;
	String privKeyDir = System.getProperty("popper.BaseDir") + File.separator + SecureInfo.CRYPTODIR + File.separator;
	/**
	 * Holds the controls of every row after the first; each later addUser call pushes all of them
	 * down by y_scale(y_size+20) so the newest row can take their place.
	 */
	ArrayList<Component> moveableComponents = new ArrayList<Component>();

	JPanel panelAuth = new JPanel();
	
	JTextField txtUsername = new JTextField();
	JPasswordField txtPassword = new JPasswordField();
	
	JButton buttonAddUser = new JButton();
	
	JPanel panelSavePath = new JPanel();
	JLabel labelExtension = new JLabel();
	JCheckBox chkForceFormat = new JCheckBox();
	JCheckBox chkForceFixedSavePath = new JCheckBox();
	JLabel labelUserSavePathInfo = new JLabel();
	JTextField txtSavePath = new JTextField();
	JTextField txtExtensionType = new JTextField();
	JFileChooser folderChooser;

	JLabel labelAckFolder = new JLabel();
	JTextField txtHL7AckFolder = new JTextField();
	JButton buttonHL7AckBrowse = new JButton();
	
	JLabel labelHL7ExportFolder =  new JLabel();
	JTextField txtHL7ExportFolder = new JTextField();
	JButton buttonHL7ExportFolderBrowse = new JButton();
	
	JLabel labelHL7ExportFolderDisabled = new JLabel();
	
	/**
	 * The y offset inside panelAuth where the next row is drawn; jbInit sets it to 0, and only the
	 * first two addUser calls change it.
	 */
	Integer lastUserYPos;
	/**
	 * The parent's minimum size; it starts from the parent's default size and grows only while
	 * four or fewer rows exist.
	 */
	Integer currentYSize;
	Integer currentXSize;
	/**
	 * Used as a suffix in component names, so the third row added gets "Username_2", "Password_2"
	 * and "SavePath_2".
	 */
	public Integer currentUserCount = 0;
	/**
	 * Always the fields of the most recently added row; the Add Extra User button checks these
	 * before it adds another row.
	 */
	JTextField txtLastUserField;
	JPasswordField txtLastPassField;
	
	public ArrayList<WizUserCollectionHelper> wizUserCollectionHelpers = new ArrayList<WizUserCollectionHelper>();
	
	/**
	 * Written on the validation thread and read at its end to decide whether to save the settings
	 * and close the parent.
	 */
	Boolean failed_login = false;
	public BouncyCastleKeyGen keyGen;
	
	/**
	 * The * quantifier lets the empty string match, so "" and "ab1" both return true while "a-b"
	 * returns false; a null argument throws NullPointerException.
	 */
	public static boolean isAlphaNumeric(String s){
	    String pattern= "^[a-zA-Z0-9]*$";
	    return s.matches(pattern);
	}
	
	/**
	 * jbInit must run first because addUser places rows inside panelAuth and moves panelSavePath
	 * and labelLoading, all of which jbInit creates.
	 */
	public WizConfigPanel(SecureMailWizard smw){
		mParent = smw;

		try  {
			jbInit();
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		//Add settings gotten from settings.Cfg to fields
		String savePath = mParent.getSetting("SavePath");
		// When no SavePath is stored, the default is chosen by whether the lower-cased os.name
		// contains "windows": "C:\PMEmail" on Windows and "/PMEmail" on other systems.
		if ((savePath==null)||savePath.equals("")) {
			if (!System.getProperty("os.name").toLowerCase().contains("windows"))
				savePath = "/PMEmail";
			else
				savePath = "C:\\PMEmail";
		}
		String username = mParent.getSetting("Username");
		String userSavePath = savePath;
		if((username != null) && (!username.equals(""))){
			// A per-user override is stored under "SavePath_" plus the username, so user bob's
			// path is read from SavePath_bob and falls back to the shared path when empty.
			String savePathOverride = mParent.getSetting(String.format("SavePath_%s", username));
			if((savePathOverride != null) && (!savePathOverride.equals("")))
				userSavePath = savePathOverride;
		}
		// The primary account always gets the first row, even when no username is stored, so there
		// is always a row for the Add Extra User button to check.
		addUser(mParent.getSetting("Username"), mParent.getSetting("Password"), userSavePath);
		
		//Add multiple users if exist
		if(mParent.getSetting("MultipleUsers") != null && !mParent.getSetting("MultipleUsers").equals("0")){
			MultiUserParser userParser = new MultiUserParser(mParent.getSetting("MultipleUsers"));
			ArrayList<Hashtable<String, String>> users = userParser.all_users();
			
			
			for (int i=0; i<users.size();i++) {
				//Alter the save path based on username if necessary
				String _username = users.get(i).get("username");
				String _savePath = savePath;
				if((_username != null) && (!_username.equals(""))){
					String savePathOverride = mParent.getSetting(String.format("SavePath_%s", _username));
					if((savePathOverride != null) && (!savePathOverride.equals("")))
						_savePath = savePathOverride;
				}
				addUser(_username, users.get(i).get("password"), _savePath, Boolean.parseBoolean(mParent.getSetting("ForceUserSavePath")));
				
			}
		}

		// Stored folders are shown as absolute paths, so a relative stored value is resolved
		// against the process's working directory.
		txtHL7AckFolder.setText(new File(mParent.getCheckedSetting("HL7AckDir")).getAbsolutePath());
		txtHL7ExportFolder.setText(new File(mParent.getCheckedSetting("HL7ExportDir")).getAbsolutePath());
		txtSavePath.setText(new File(mParent.getCheckedSetting("SavePath")).getAbsolutePath());
		chkForceFormat.setSelected(Boolean.parseBoolean(mParent.getSetting("UseForcedExt")));
		txtExtensionType.setText(mParent.getSetting("ForcedExt"));
		// Keeps the extension field's enabled state matched to the checkbox, the same rule
		// chkForceFormat_actionPerformed applies when the checkbox is clicked.
		txtExtensionType.setEnabled(chkForceFormat.isSelected());
	}

	/**
	 * Both this panel and its sub-panels use a null layout, so every component needs an explicit
	 * size and location; UIScale converts the design coordinates for the current display.
	 */
	private void jbInit() throws Exception {
		configBorder = new TitledBorder("");
		this.setBorder(configBorder);
		configBorder.setTitle("Medimail.example Configuration");
		this.setLayout(null);
		
		// Stays hidden until validation starts; addUser moves it down each time a row is added.
		labelLoading = new JLabel("Validating User Details", imageLoading, JLabel.CENTER);
		labelLoading.setSize(UIScale.x_scale(500), UIScale.y_scale(40));
		labelLoading.setLocation(UIScale.x_scale(150), UIScale.y_scale(220));
		labelLoading.setVisible(false);
		
		//==============Auth================================
		
		//=================Auth(user){================
		chkForceFixedSavePath.setText("Append and Force username to save path (requires restart)");
		chkForceFixedSavePath.setSize(UIScale.x_scale(350), UIScale.y_scale(17));
		chkForceFixedSavePath.setLocation(UIScale.x_scale(5), UIScale.y_scale(88));
		
		// Boolean.parseBoolean returns true only for "true" in any letter case, so a missing or
		// other value leaves the checkbox unticked.
		chkForceFixedSavePath.setSelected(Boolean.parseBoolean((String) mParent.settingsFile.get("ForceUserSavePath")));
		
		labelUserSavePathInfo.setText("eg: C:\\PMEmail will become C:\\PMEmail_username");
		labelUserSavePathInfo.setSize(UIScale.x_scale(350), UIScale.y_scale(17));
		labelUserSavePathInfo.setLocation(UIScale.x_scale(5), UIScale.y_scale(105));

		buttonAddUser.setText("Add Extra User");
		buttonAddUser.setSize(UIScale.x_scale(150), UIScale.y_scale(25));
		buttonAddUser.setLocation(UIScale.x_scale(386), UIScale.y_scale(88));
		buttonAddUser.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				buttonAddUser_actionPerformed(e);
			}
		});
		
		// Reset before any row exists; the first addUser call then places the first row at
		// y_scale(30) when save paths are shown.
		lastUserYPos = 0;
		
		panelAuth.setSize(UIScale.x_scale(560), UIScale.y_scale(68));
		panelAuth.setLocation(UIScale.x_scale(12), UIScale.y_scale(15));
		authBorder = new TitledBorder("");
		authBorder.setTitle("User Details");
		panelAuth.setLayout(null);
		panelAuth.setBorder(authBorder);
		
		panelAuth.add(buttonAddUser);
		panelAuth.add(chkForceFixedSavePath);
		panelAuth.add(labelUserSavePathInfo);
		//=================}Auth(user)================
		
		currentYSize = mParent.getDefaultSize().height;
		currentXSize = mParent.getDefaultSize().width;
		
		//Save path/Other Settings
		savepathBorder.setTitle("Other Settings");
		panelSavePath.setBorder(savepathBorder);
		panelSavePath.setLayout(null);
		
		chkForceFormat.setText("Always save files with a");
		chkForceFormat.setSize(UIScale.x_scale(150), UIScale.y_scale(17));
		chkForceFormat.setLocation(UIScale.x_scale(27), UIScale.y_scale(27));
		chkForceFormat.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				chkForceFormat_actionPerformed(e);
			}
		});
		
		labelExtension.setText("extension");
		labelExtension.setSize(UIScale.x_scale(80), UIScale.y_scale(13));
		labelExtension.setLocation(UIScale.x_scale(223), UIScale.y_scale(31));
		
		labelAckFolder.setText("HL7 Ack Dir: ");
		labelAckFolder.setSize(UIScale.x_scale(80), UIScale.y_scale(13));
		labelAckFolder.setLocation(UIScale.x_scale(22), UIScale.y_scale(61));
	
		buttonHL7AckBrowse.setText("Browse");
		buttonHL7AckBrowse.setSize(UIScale.x_scale(75), UIScale.y_scale(23));
		buttonHL7AckBrowse.setLocation(UIScale.x_scale(365), UIScale.y_scale(61));
		buttonHL7AckBrowse.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				buttonBrowse_actionPerformed(e, txtHL7AckFolder);
			}
		});
		
		txtHL7AckFolder.setLocation(UIScale.x_scale(95), UIScale.y_scale(61));
		txtHL7AckFolder.setSize(UIScale.x_scale(250), UIScale.y_scale(20));
		
		labelHL7ExportFolder.setText("HL7 Export Dir: ");
		labelHL7ExportFolder.setSize(UIScale.x_scale(80), UIScale.y_scale(13));
		labelHL7ExportFolder.setLocation(UIScale.x_scale(22), UIScale.y_scale(91));

		//==========Transport Status======================
		labelHL7ExportFolderDisabled.setText("Only Available With HTTPS");
		labelHL7ExportFolderDisabled.setSize(UIScale.x_scale(160), UIScale.y_scale(13));
		labelHL7ExportFolderDisabled.setLocation(UIScale.x_scale(22), UIScale.y_scale(110));
		
		buttonHL7ExportFolderBrowse.setText("Browse");
		buttonHL7ExportFolderBrowse.setSize(UIScale.x_scale(75), UIScale.y_scale(23));
		buttonHL7ExportFolderBrowse.setLocation(UIScale.x_scale(365), UIScale.y_scale(91));
		buttonHL7ExportFolderBrowse.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				buttonBrowse_actionPerformed(e, txtHL7ExportFolder);
			}
		});
		
		txtHL7ExportFolder.setLocation(UIScale.x_scale(95), UIScale.y_scale(91));
		txtHL7ExportFolder.setSize(UIScale.x_scale(250), UIScale.y_scale(20));



		txtExtensionType.setLocation(UIScale.x_scale(175), UIScale.y_scale(27));
		txtExtensionType.setSize(UIScale.x_scale(46), UIScale.y_scale(20));
		
		panelSavePath.add(chkForceFormat);
		panelSavePath.add(labelExtension);
		panelSavePath.add(txtExtensionType);
		
		panelSavePath.add(labelAckFolder);
		panelSavePath.add(txtHL7AckFolder);
		panelSavePath.add(buttonHL7AckBrowse);
		
		panelSavePath.add(labelHL7ExportFolder);
		panelSavePath.add(labelHL7ExportFolderDisabled);
		panelSavePath.add(txtHL7ExportFolder);
		panelSavePath.add(buttonHL7ExportFolderBrowse);
		//!=============}Other Settings
	
		panelSavePath.setSize(UIScale.x_scale(560), UIScale.y_scale(130));
		panelSavePath.setLocation(UIScale.x_scale(12), UIScale.y_scale(86));
		
		this.add(panelAuth);
		this.add(panelSavePath);
		this.add(labelLoading);
		
		txtExtensionType.setEnabled(chkForceFormat.isSelected());
	}

	/**
	 * Walks the chooser's component tree recursively, hiding any combo box with no selected item
	 * and any label that reads exactly "Files of type:". Every Swing component is also a
	 * Container, so the walk goes into every child.
	 */
	private void removeFileTypeSelection(Container con) {
		Component[] components = con.getComponents();
		for (Component component : components) {
			if (component instanceof JComboBox) {
				Object sel = ((JComboBox)component).getSelectedItem();
				// Remove the filetype selector box, and its label.
				if(sel == null)
					component.setVisible(false);
			};
			if (component instanceof JLabel) {
				String text = ((JLabel)component).getText();
				if (text.equals("Files of type:")) 
					component.setVisible(false);
			}
			if (component instanceof Container)
				removeFileTypeSelection((Container) component);
		}
	}

	/**
	 * Shows the save-path controls by default; only the constructor's extra-user loop and the add
	 * button pass a flag.
	 */
	public void addUser(String username, String password, String savePath) {
		addUser(username, password, savePath, false);
	}
	
	/**
	 * Only the exact string "HttPop" enables the export folder controls; any other value disables
	 * them and shows the "Only Available With HTTPS" note, and null throws.
	 */
	public void setTransport(String type) {
		if (type.equals("HttPop")) {
			txtHL7ExportFolder.setEnabled(true);
			buttonHL7ExportFolderBrowse.setEnabled(true);
			labelHL7ExportFolderDisabled.setVisible(false);
		} else{
			txtHL7ExportFolder.setEnabled(false);
			buttonHL7ExportFolderBrowse.setEnabled(false);
			labelHL7ExportFolderDisabled.setVisible(true);
		}
	}

	/**
	 * Adds one row of username, password, status and save-path controls and grows the panels
	 * around it. New rows after the second are inserted at a fixed position while the earlier
	 * extra rows move down. Example at scale 1 with save paths shown: the first row sits at y 30
	 * and lastUserYPos becomes 60; the second row uses y_size 70 and sits at 130; the third also
	 * sits at 130 and pushes the second row's controls down by 50.
	 */
	public void addUser(String username, String password, String savePath, Boolean hideSavePath) {

		// A null path becomes "" so the row's save-path field shows as empty.
		if(savePath == null)
			savePath = "";
		//Check whether user already exists so you don't create a duplicate;
		//an empty first row is filled in instead of adding a new one
		for(int i=0; i<wizUserCollectionHelpers.size();i++){
			// Reusing the blank first row sets only its username and password; its save path, the
			// layout and currentUserCount stay unchanged.
			if(i == 0 && wizUserCollectionHelpers.get(i).getUsername().equals("")){
				wizUserCollectionHelpers.get(i).setUsername(username);
				wizUserCollectionHelpers.get(i).setPassword(password);
				return;
			}
			
			// Matching is an exact, case-sensitive equals, so "Bob" and "bob" get separate rows.
			if(wizUserCollectionHelpers.get(i).getUsername().equals(username))
				return;
		}

		// Rows without save-path controls need 5 units of extra height and rows with them need 30;
		// the second row always uses 70.
		int y_size = (hideSavePath?5:30);

		if(wizUserCollectionHelpers.size() == 1)
			y_size = 70;

		//Only the first two rows move the base row position; later rows
		//are shifted through moveableComponents
		if(wizUserCollectionHelpers.size() <= 1){
			lastUserYPos+= UIScale.y_scale(y_size);
		}

		if(wizUserCollectionHelpers.size() <= 3){
			currentYSize+= UIScale.y_scale(y_size);
		}

		JLabel _labelUsername = new JLabel();
		JLabel _labelPassword = new JLabel();
		JTextField _txtUsername = new JTextField();
		JPasswordField _txtPassword = new JPasswordField();
		JLabel _validUser = new JLabel("", imageError, JLabel.CENTER);

		JLabel _labelSavePath =  new JLabel();
		JTextField _txtSavePath = new JTextField();
		JButton _savePathBrowseButton = new JButton();

		
		//Reset position of active components, as height of the panel has
		//extended
		for ( Component component : moveableComponents ) {
			// Moves the earlier extra rows down to free the insertion point at lastUserYPos; the
			// first row is never in this list, so it stays at the top.
			component.setLocation(component.getLocation().x, component.getLocation().y+UIScale.y_scale(y_size+20));
		}

		//Always exclude first entry
		if(wizUserCollectionHelpers.size() > 0){
			moveableComponents.add(_labelUsername);
			moveableComponents.add(_labelPassword);
			moveableComponents.add(_txtUsername);
			moveableComponents.add(_txtPassword);
			moveableComponents.add(_validUser);
			moveableComponents.add(_labelSavePath);
			moveableComponents.add(_txtSavePath);
			moveableComponents.add(_savePathBrowseButton);
		}

		
		// !============= Users Save Path ========================
		_labelSavePath.setText("Save Path: ");
		_labelSavePath.setLocation(UIScale.x_scale(24), lastUserYPos+UIScale.y_scale(30));
		_labelSavePath.setSize(UIScale.x_scale(80), UIScale.y_scale(14));
		
		_txtSavePath.setText(savePath);
		_txtSavePath.setLocation(UIScale.x_scale(85), lastUserYPos+UIScale.y_scale(30));
		_txtSavePath.setSize(UIScale.x_scale(260), UIScale.y_scale(20));
		// The save-path field is created and handed to the row helper even when hideSavePath keeps
		// it off the panel, so its text can still be read through the helper.
		_txtSavePath.setName("SavePath_"+currentUserCount);
		
		_savePathBrowseButton.setText("Browse");
		_savePathBrowseButton.setSize(UIScale.x_scale(75), UIScale.y_scale(23));
		_savePathBrowseButton.setLocation(UIScale.x_scale(365), lastUserYPos+UIScale.y_scale(29));
		_savePathBrowseButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				buttonBrowse_actionPerformed(e, _txtSavePath);
			}
		});
		// !============= end Users Save Path ========================
		
		// !============= Users details ========================
		_labelUsername.setText("Username");
		_labelUsername.setLocation(UIScale.x_scale(24), lastUserYPos+UIScale.y_scale(3));
		_labelUsername.setSize(UIScale.x_scale(75), UIScale.y_scale(14));

		_labelPassword.setText("Password");
		_labelPassword.setSize(UIScale.x_scale(75), UIScale.y_scale(14));
		_labelPassword.setLocation(UIScale.x_scale(191), lastUserYPos+UIScale.y_scale(3));

		_txtUsername.setLocation(UIScale.x_scale(85), lastUserYPos);
		_txtUsername.setSize(UIScale.x_scale(100), UIScale.y_scale(20));
		_txtUsername.setName("Username_"+currentUserCount);
		_txtUsername.setText(username);
		
		//Should only be saved for the latest created field
		txtLastUserField = _txtUsername;
		txtLastPassField = _txtPassword;
		
		WizUserCollectionHelper user = new WizUserCollectionHelper(_txtUsername, 
				_txtPassword, _txtSavePath, _validUser);
		wizUserCollectionHelpers.add(user);
		
		_txtPassword.setLocation(UIScale.x_scale(246), lastUserYPos);
		_txtPassword.setSize(UIScale.x_scale(100), UIScale.y_scale(20));
		_txtPassword.setName("Password_"+currentUserCount);
		_txtPassword.setText(password);

		_validUser.setSize(UIScale.x_scale(200), UIScale.y_scale(40));
		// The status label sits 8 units above the row, over the right end of the password field,
		// and stays hidden until validation gives it an icon.
		_validUser.setLocation(UIScale.x_scale(295), lastUserYPos-UIScale.y_scale(8));
		_validUser.setVisible(false);
		// !============= end Users details ========================


		panelAuth.add(_labelUsername);
		panelAuth.add(_labelPassword);
		panelAuth.add(_txtUsername);
		panelAuth.add(_txtPassword);
		panelAuth.add(_validUser);

		if(!hideSavePath){
			panelAuth.add(_labelSavePath);
			panelAuth.add(_txtSavePath);
			panelAuth.add(_savePathBrowseButton);
		}

		// Uses currentYSize as it stood after the first increment; the second increment below is
		// applied only on the next call or in the four-row branch.
		mParent.setMinimumSize(new Dimension(currentXSize, currentYSize));

		// The panel grows by 30 for a row without save-path controls and by 60 otherwise; the
		// 70-unit second row counts as "otherwise".
		panelAuth.setSize(panelAuth.getWidth(),panelAuth.getHeight()+UIScale.y_scale((y_size == 5 ?30:60)));
		panelSavePath.setLocation(panelSavePath.getLocation().x,panelSavePath.getLocation().y+UIScale.y_scale((y_size == 5 ?30:60)));
		labelLoading.setLocation(labelLoading.getLocation().x,labelLoading.getLocation().y+UIScale.y_scale((y_size == 5 ?25:55)));
		// The list already includes the new row here, so this second 30 is added only after the
		// first row, which leaves lastUserYPos at y_scale(30)+y_scale(30).
		if(wizUserCollectionHelpers.size() <= 1){
			lastUserYPos+= UIScale.y_scale(30);
		}

		if(wizUserCollectionHelpers.size() <= 3){
			currentYSize+= UIScale.y_scale(30);
		}

		//Resize description panel ready to key generation bar to be placed
		if(wizUserCollectionHelpers.size() >= 4){
			// With four rows and y_size 30, this gives y_scale(30*4-3) + y_scale(600), which is
			// 717 at a scale of 1; the width of -1 is passed as given.
			int heightIncrease = UIScale.y_scale(y_size*wizUserCollectionHelpers.size()-3)+UIScale.y_scale(600);
			this.setPreferredSize(new Dimension(-1, heightIncrease));
			mParent.setMinimumSize(new Dimension(currentXSize, currentYSize));
			mParent.validate();
			mParent.repaint();	
		}

		// Incremented only when a new row is actually created, never on the duplicate or
		// blank-first-row returns.
		currentUserCount++;
	}

	/**
	 * Adds a blank row only when the newest row has a non-empty username and password. The new row
	 * starts from the shared SavePath setting and hides its path controls when ForceUserSavePath
	 * is "true".
	 */
	private void buttonAddUser_actionPerformed(ActionEvent e) {
		//A user has to be filled out prior to adding another
		if(txtLastUserField.getText().length()>0 
				&& txtLastPassField.getPassword().length > 0)
			addUser("", "", mParent.getSetting("SavePath"), Boolean.parseBoolean((String) mParent.settingsFile.get("ForceUserSavePath")));
	}

	private void buttonBrowse_actionPerformed(ActionEvent e, JTextField txtField) {
		// A new chooser is built each time, opening at the folder named in the field; cancelling
		// the dialog leaves the field's text unchanged.
		folderChooser = new JFileChooser();
		folderChooser.setCurrentDirectory(new File(txtField.getText()));
		folderChooser.setDialogTitle("Select Save Path");
		folderChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY );
		folderChooser.setAcceptAllFileFilterUsed(false);
		removeFileTypeSelection(folderChooser);

		if (folderChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) { 
			txtField.setText(folderChooser.getSelectedFile().toString());	      
		}
	}

	/**
	 * Builds keyGen for this user's private and public ring paths, and generates a pair only if
	 * keyGen reports that none exists yet. isGenerated records which case happened. Any exception
	 * is rethrown unchanged, so the validation thread's outer catch shows the key-generation
	 * error.
	 */
	private void generateKeyPair(String username) throws Exception {
		try {
			keyGen = new BouncyCastleKeyGen(privKeyDir + SecureInfo.SECRINGNAME(username), 
					pubKeyDir + SecureInfo.PUBRINGNAME(username), username);
			if (!keyGen.isGenerated()) {
				isGenerated = false;
				keyGen.generateKeyPair();
			} else {
				isGenerated = true;
			}
		} 
		catch (Exception e) {
			throw e;
		}
	}

	/**
	 * The proxy settings are read on the calling thread, so a missing or non-numeric ProxyPort
	 * throws NumberFormatException here and no thread is started. The method returns as soon as
	 * the worker thread starts, and all later status changes are made from that thread.
	 */
	public void validateSettings(SettingsFile settingsFile){
		mParent.getAllSettings();

		String proxyHost = (String)settingsFile.get("ProxyHost");
		int proxyPort = new Integer((String)settingsFile.get("ProxyPort")).intValue();
		String proxyUser = (String)settingsFile.get("ProxyUsername");
		String proxyPass = (String)settingsFile.get("ProxyPassword");
		
		// Cleared on every call, so an earlier failed run does not block a new attempt.
		failed_login = false;
		//!============ Cycle through each of the user entries =============
		
		
		Runnable outputRunner = new Runnable() {
			public void run() {			
				try {
					// Each row is locked while its credentials are checked and unlocked
					// afterwards; a bad-character failure stops the loop at that row, so later
					// rows are not checked in that run.
					for(int i = 0; i<wizUserCollectionHelpers.size();i++){
						//Lock the user fields while this entry is validated
						labelLoading.setText("Validating User Details");
						labelLoading.setIcon(imageLoading);
						labelLoading.revalidate();
						labelLoading.setVisible(true);
						
						wizUserCollectionHelpers.get(i).setEditable(false);
						
						String _username = wizUserCollectionHelpers.get(i).getUsername();
						String _password = wizUserCollectionHelpers.get(i).getPassword();
						JLabel _status = wizUserCollectionHelpers.get(i).getStatusLabel();
						
						if(!isAlphaNumeric(_username)){
							failed_login = true;
							labelLoading.setText(_username+ " is invalid, can only contain alphanumeric chars");
							labelLoading.setIcon(imageError);
							wizUserCollectionHelpers.get(i).setEditable(true);
							break;
						}
						
						if(!isAlphaNumeric(_password)){
							failed_login = true;
							labelLoading.setText(_username+ " password is invalid, can only contain alphanumeric chars");
							labelLoading.setIcon(imageError);
							wizUserCollectionHelpers.get(i).setEditable(true);
							break;
						}
						
						_status.setIcon(imageLoading);
						_status.setVisible(true);
						
						// Because isAlphaNumeric accepts "", rows with an empty username or
						// password get this far and are skipped here without setting failed_login.
						if(_username.equals("") || _password.equals("")){
							_status.setVisible(false);
							continue;
						}
						
						boolean validPassword = false;
						try {
							validPassword = HttPopSession.validatePassword(_username, _password, proxyHost, proxyPort, proxyUser, proxyPass);
						} catch (Exception e) {
							// The check could not be performed, carry on as if valid
							e.printStackTrace();
							validPassword = true;
						}
						
						if (validPassword) {
							try{
								// The install token is reported once and then removed from
								// settingsFile, so later rows or later runs do not report it
								// again; any failure is only printed.
								String installToken = (String)settingsFile.get("InstallToken");
								if(installToken != null){
									HttPopSession.notifyInstall(installToken);
									settingsFile.remove("InstallToken");
								}
							}catch(Exception ex){
								ex.printStackTrace();
							}
							
							// Credentials accepted, generate the key pair
							Thread.sleep(800);
							labelLoading.setText("OK!");

							Thread.sleep(600);

							labelLoading.setText("Generating Encryption Keys..");
							generateKeyPair(_username);
							// Only a newly generated pair is copied to the outbox and sent; if the
							// key rings already existed, the row just gets the OK icon.
							if (!isGenerated) {
								labelLoading.setVisible(true);
								Thread.sleep(1500);
								
								// Copy the public key to the outbox
								FileUtils.copyFile(new File(pubKeyDir + SecureInfo.PUBRINGNAME(_username)), new File(System.getProperty("popper.BaseDir") + File.separator + SecureInfo.OUTBOXDIR + File.separator + SecureInfo.PUBRINGNAME(_username)));

								labelLoading.setText("Key Generated!");
								Thread.sleep(500);

								labelLoading.setText("Syncing with server");

								try {
									// Sends the public key file's text as a message, signed in
									// with this row's own credentials; if sending fails, the error
									// is printed, failed_login is not set, and the status label
									// keeps its loading icon.
									HttPopSession.sendMessage("keymaster@medimail.example", 
											"OutBox Message - promed.asc", 
											FileUtils.readFileToString(
													new File(pubKeyDir + SecureInfo.PUBRINGNAME(_username))
													), null, _username, _password, proxyHost, proxyPort, proxyUser, proxyPass);

									Thread.sleep(1500);

									labelLoading.setIcon(imageOk);
									labelLoading.setText("Done!");
									labelLoading.revalidate();
									_status.setIcon(imageOk);
									_status.setText("Ok!");
									Thread.sleep(500);
								}
								catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								_status.setIcon(imageOk);
							}
						} else {
							// Wrong credentials set failed_login but, unlike the bad-character
							// checks, let the loop continue with the next row.
							labelLoading.setVisible(true);
							labelLoading.setIcon(imageError);
							labelLoading.setText("Username or Password is Incorrect");
							_status.setIcon(imageError);
							_status.setText("Invalid User");
							failed_login = true;
							Thread.sleep(800);
						}
						wizUserCollectionHelpers.get(i).setEditable(true);
					}
					// The settings are backed up and saved, and the install log written, only when
					// no row set failed_login; the saved header includes the current date.
					if (!failed_login) {
						mParent.getAllSettings();
						mParent.backupSettings();
						mParent.settingsFile.save("Medimail.example Secure Mail Client\n" +
								"Saved by SecureMailWizard on " +
								new java.util.Date().toString());
						mParent.doInstallLog(System.getProperty("popper.BaseDir")+File.separator+
								SecureInfo.OUTBOXDIR+File.separator+SecureInfo.INSTALL_LOG_NAME);
					}
				} catch (Exception e) {
					failed_login = true;
					labelLoading.setVisible(true);
					labelLoading.setIcon(imageError);
					labelLoading.setText("Error generating encryption key!");
					e.printStackTrace();
				}
				// The parent wizard closes only on success, so after a failure it stays open for
				// the user to correct the rows.
				if (!failed_login) {
					mParent.dispose();
				}
			}
		};
		Thread outputThread = new Thread(outputRunner, "Key Generator Thread");
		outputThread.start();
	
	}

	private void chkForceFormat_actionPerformed(ActionEvent e) {
		txtExtensionType.setEnabled(chkForceFormat.isSelected());
	}

	public String getUsername() {
		// Reads the standalone txtUsername field, not any of the per-row fields kept in
		// wizUserCollectionHelpers.
		return txtUsername.getText();
	}

	public String getPassword() {
		return new String(txtPassword.getPassword());
	}

	public String getSavePath() {
		return txtSavePath.getText();
	}

	public String getHL7AckDir() {
		return txtHL7AckFolder.getText();
	}
	
	public String getHL7ExportDir(){
		return txtHL7ExportFolder.getText();
	}
	
	public String getForcedExtension() {
		return txtExtensionType.getText();
	}

	public boolean getUseForcedUserSavePath() {
		return chkForceFixedSavePath.isSelected();
	}
	
	/**
	 * Returns true only when the box is ticked and an extension is entered; a ticked box with an
	 * empty field gives false.
	 */
	public boolean getUseForcedExtension() {
		if (txtExtensionType.getText().length() > 0)
			return chkForceFormat.isSelected();
		else
			return false;
	}
	
	public static void main(String[] args) {
	}

}
