// Reads a MediaGenerator's status, log files and properties through its system monitor.
// java -cp 003_util/target/003_util-1.0.jar examples/SysMonExample.java HOST MONITORPORT USER PASSWORD
import com.zenvonor.util.api.sysmon.Credentials;
import com.zenvonor.util.api.sysmon.MGLogFile;
import com.zenvonor.util.api.sysmon.MGPropertyElement;
import com.zenvonor.util.api.sysmon.MGSysMon;
import com.zenvonor.util.api.sysmon.MGSystemStatus;
import java.util.Enumeration;

public class SysMonExample
{
	public static void main(String[] args) throws Exception
	{
		// A failed login is printed rather than thrown, so the run goes on to the credential check
		// below.
		MGSysMon mon = new MGSysMon(args[0], Integer.parseInt(args[1]), sysMon -> {
			try {
				sysMon.validateCredentials(new Credentials(args[2], args[3]));
			} catch (Exception ex) {
				System.err.println("login failed: " + ex.getMessage());
			}
		});
		MGSystemStatus status = mon.updateStats();
		System.out.println(status.getVersion() + ", up " + status.getUpTime() + " s, " + status.getTotalRequests() + " requests");
		// As the tests show for refused credentials, null here means the user or password was not
		// accepted, so nothing more is listed.
		if (mon.ensureCredentials() == null) {
			System.out.println("wrong user or password");
			return;
		}
		// With true the list includes the server's own logs, such as MediaGenerator.log.
		for (MGLogFile log : mon.getLogFiles(true))
			System.out.println("log " + log.getLogName() + ": " + log.getLogSize() + " bytes");
		for (Enumeration<MGPropertyElement> e = mon.getProperties(true); e.hasMoreElements(); ) {
			MGPropertyElement p = e.nextElement();
			System.out.println("property " + p.getKey() + " = " + p.getValue());
		}
		// Prints whatever text checkLicense returns, including its failure message.
		System.out.println("licence: " + mon.checkLicense());
	}
}
