// Configures Logger from a properties file read with PropertiesEx, then logs and lists files.
// java -cp '001_zenvonor/target/001_zenvonor-1.0.jar:001_zenvonor/target/lib/*' examples/LoggingExample.java examples/logging.properties
import com.zenvonor.util.FileEx;
import com.zenvonor.util.Logger;
import com.zenvonor.util.MessageFormatEx;
import com.zenvonor.util.PropertiesEx;
import com.zenvonor.util.RuntimeEx;
import java.io.File;

public class LoggingExample
{
	public static void main(String[] args) throws Exception
	{
		PropertiesEx props = new PropertiesEx();
		props.loadFromFile(new File(args[0]));
		// Logger takes its settings from the properties loaded from the file named on the command
		// line.
		Logger.configViaProperties(props);
		Logger log = Logger.getLogger("com.zenvonor.example");
		log.debug("debug is shown only at logger.level=debug");
		// The destinations are read from the same properties that configured Logger.
		log.info(MessageFormatEx.format("logging to {0}", props.getMappedProperty("logger.destinations")));
		// getAbsoluteFile comes first because a bare relative name such as logging.properties has
		// no parent, and getParentFile would give null.
		File[] files = new FileEx(new File(args[0]).getAbsoluteFile().getParentFile()).listSimpleFilesRecursive(null);
		log.info(MessageFormatEx.format("{0} files beside {1}", Integer.valueOf(files.length), args[0]));
		// Runs the uname command, so this line needs a host that has it.
		log.warn("uname says " + RuntimeEx.execToString("uname -s").trim());
	}
}
