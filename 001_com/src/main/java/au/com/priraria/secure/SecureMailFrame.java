package au.com.priraria.secure;

import java.util.Observer;

/**
 * Public wrapper around com.priraria.secure.SecureMailFrame
 */
public class SecureMailFrame extends com.priraria.secure.SecureMailFrame implements Observer
{
	/**
	 * Constructor for running in GUI mode
	 * 
	 * @param quietMode Whether to run in quiet mode
	 */
	public SecureMailFrame(boolean quietMode)
	{
		this(quietMode, false);
	}

	/**
	 * Constructor for running in GUI mode
	 * 
	 * @param quietMode Whether to run in quiet mode
	 * @param wizardMode Whether to run in wizard mode
	 */
	public SecureMailFrame(boolean quietMode, boolean wizardMode)
	{
		super(quietMode, wizardMode);
	}

	/**
	 * Default entry point, delegates to the base frame
	 * 
	 * @param args
	 */
	public static void main(String[] args)
	{
		com.priraria.secure.SecureMailFrame.main(args);
	}
}
