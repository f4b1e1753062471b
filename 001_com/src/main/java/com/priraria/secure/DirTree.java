package com.priraria.secure;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DirTree
{
	private int level = 0;
	private String dirTree = new String();
	private File baseDir;
		
	// Constructor
  public DirTree(String dirName)
  {
    baseDir = new File(dirName);
		
		// Nice little header which includes the header dir info
		// Get the Absolute path of the open dir, add the Read and Write attributes
		dirTree = baseDir.getAbsolutePath() + " (";
		if(baseDir.canRead())
		{
			dirTree += ""; 
		}
		else
		{
			dirTree += ""; 
		}
		dirTree += ", ";
		if(baseDir.canWrite())
		{
			dirTree += "";
		}
		else
		{
			dirTree += "";
		}
		dirTree += "):\n";
  }

	// used if we want to use the class just to export file details etc
	public DirTree()
	{
		baseDir = new File(".");
	}

  public static void main(String[] args)
  {
    if(args.length < 1)
    {
      System.out.println("Usage: DirTree <dirname>");
      System.exit(1);
    } // end if
    
		// Sub in the dirTree event output
    System.out.println(new DirTree(args[0]).getTree());
  } // end main


  // Recursive file listing, including file size and last modified date
  public void getFiles(File myDir)
  {
    String[] fileList = myDir.list();
		
    if(fileList != null)
    {
      for(int i=0; i<fileList.length;i++)
      {
				for(int j=0; j<level; j++)
				{
  				// indent one column per tree level
	  			dirTree = dirTree + "|    ";
				} // end for
				
				// Now whack in the TreeSwitch (|_ or \_)
				if(i < (fileList.length)-1)
				{
					dirTree = dirTree + "|_";
				}
				else
				{
					dirTree = dirTree + "\\_";
				}

				File tmpFile = new File(myDir.getAbsolutePath() + File.separator + fileList[i]);

				if(tmpFile.canRead())
				{
					dirTree = dirTree + "";
				}
				else
				{
					dirTree = dirTree + "_";
				}
				
				if(tmpFile.canWrite())
				{
					dirTree = dirTree + "";
				}
				else
				{
					dirTree = dirTree + "_";
				}

				if(tmpFile.isDirectory())
        {
					dirTree = dirTree + "_ <" + fileList[i] + ">\n";
        
				  level++;
					// a linked folder is listed but not entered, so a link to a parent ends
					if (!java.nio.file.Files.isSymbolicLink(tmpFile.toPath()))
						getFiles(tmpFile);
		      level--;
	
				} // end if
				else
				{
		      // work out how big the file is and get the last date modified		
					String fileLength = formatFileLength(tmpFile.length());
          dirTree = dirTree +
						"_ " + fileList[i] +
						" (" + fileLength + ", " + formatDate(tmpFile.lastModified()) + ")\n";
				} // end else
			}	// end for
		}	// end if
		else
		{
			for(int j=0; j<level; j++)
			{
  			dirTree = dirTree + "|    ";
			} // end for
      dirTree = dirTree + "\\_ [ Directory Could not be read! ]\n";
		} // end else
  } // end getFiles method

	// Run getFiles from the base dir...
	public void getFiles() { getFiles(baseDir); }; 

  // Pass back dirTree...
  public String getTree()
  {
		// Populate the tree...
    getFiles();
		// And return the tree string
    return dirTree; 
  } // end getTree method

	// formats a file length
	private String formatFileLength( long fl)
	{
		long numResult = 0;
		String stResult = new String();
		
		if (fl > 1048576)
		{
			numResult = fl/1048576;
			stResult = numResult + " MB";
		}
		else if(fl > 1024)
		{
			numResult = fl/1024;
			stResult = numResult + " KB";
		}
		else
		{
			numResult = fl;
			stResult = numResult + " Bytes";
		} // end if

		return stResult;
	} // end formatFileLength method

	// formats dates
	private String formatDate(long epochMilli)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy");
		return sdf.format(new Date(epochMilli));
	}

}
