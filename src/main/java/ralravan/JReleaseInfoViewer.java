/*
 * Displays a ReleaseInfo subclass's metadata. The constructor creates one instance reflectively,
 * and both display methods render the same eleven labelled lines from it, either to standard
 * output or in a modal information dialog titled with the project name.
 */
package ralravan;

import com.lanbelor.releaseinfo.ReleaseInfo;

import javax.swing.JOptionPane;

/** Shows the build info of a {@link ReleaseInfo} class as text or in a window. */
public class JReleaseInfoViewer
{
	private final ReleaseInfo info;

	/** Reads the values from a new instance of the given class. */
	public JReleaseInfoViewer( Class<? extends ReleaseInfo> infoClass ) throws Exception
	{
		// Requires an accessible no-argument constructor; any reflection failure propagates out of
		// this constructor.
		info = infoClass.getDeclaredConstructor().newInstance();
	}

	/** Prints the build info to the console. */
	public void showText()
	{
		System.out.print( getText() );
	}

	/** Shows the build info in a window and returns when it is closed. */
	public void showInfo()
	{
		// showMessageDialog blocks the calling thread until the modal dialog is dismissed.
		JOptionPane.showMessageDialog( null, getText(), info.getProject(), JOptionPane.INFORMATION_MESSAGE );
	}

	private String getText()
	{
		// Every line ends in a newline, so showText uses print rather than println; null values
		// appear as the text null.
		return "Project: " + info.getProject() + "\n"
			+ "Version: " + info.getVersion() + "\n"
			+ "Build number: " + info.getBuildNumber() + "\n"
			+ "Build revision: " + info.getBuildRevision() + "\n"
			+ "Build date: " + info.getBuildDate() + "\n"
			+ "Build time stamp: " + info.getBuildTimeStamp() + "\n"
			+ "Build host: " + info.getBuildHost() + "\n"
			+ "Company: " + info.getCompany() + "\n"
			+ "Copyright: " + info.getCopyright() + "\n"
			+ "Mail: " + info.getMail() + "\n"
			+ "Home: " + info.getHome() + "\n";
	}
}
