/*
 * Supplies fixed build metadata to the ReleaseInfo base through getters backed by static fields,
 * and main shows that metadata through JReleaseInfoViewer, as text or in the viewer's other form.
 */
package ralravan;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

/** Gives you build info. */
public class AppReleaseInfo extends ReleaseInfo
{
	/**
	 * Built from a millisecond count, so the stored instant does not depend on the time zone;
	 * getBuildDate returns this one mutable instance on every call.
	 */
	private static Date buildDate = new Date( 1626881896669L );
	@Override public Date getBuildDate() { return buildDate; }

	private static String project = "SpiritHL7Consumer";
	@Override public String getProject() { return project; }

	private static String buildTimeStamp = "20210721-1738";
	@Override public String getBuildTimeStamp() { return buildTimeStamp; }

	private static String copyright = "Example Vendor Ltd.";
	@Override public String getCopyright() { return copyright; }

	private static String mail = "office@vendor.example";
	@Override public String getMail() { return mail; }

	private static String version = "TS-3.2.0";
	@Override public String getVersion() { return version; }

	private static String buildRevision = "0";
	@Override public String getBuildRevision() { return buildRevision; }

	private static String company = "Example Vendor Ltd.";
	@Override public String getCompany() { return company; }

	private static String buildHost = "jenkins 10.10.8.68";
	@Override public String getBuildHost() { return buildHost; }

	private static String buildNumber = "1171";
	@Override public String getBuildNumber() { return buildNumber; }

	private static String home = "http://www.vendor.example";
	@Override public String getHome() { return home; }

	/** Prints build info.
	 * 
	 * @param args
	 *            Command line: use {@code -t} to display text info in command
	 *            window.
	 * @throws Exception
	 */
	public static void main( String[] args ) throws Exception
	{
		// The length check comes first so a run with no arguments never reads args[0]; only an
		// exact, case-sensitive "-t" first argument selects text, and further arguments are
		// ignored.
		if ( args.length != 0 && args[0].equals( "-t" ) )
		{
			JReleaseInfoViewer view = new JReleaseInfoViewer( AppReleaseInfo.class );
			view.showText();
		}
		else
		{
			JReleaseInfoViewer view = new JReleaseInfoViewer( AppReleaseInfo.class );
			view.showInfo();
		}
	}
}
