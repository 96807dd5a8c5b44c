// Runs a one-job batch on a MediaGenerator: uploads a file, waits for the batch, fetches the result
// or, when the job failed, prints its errors.
// java -cp '003_util/target/003_util-1.0.jar' examples/BatchExample.java HOST PORT FILE
import com.zenvonor.util.api.MGBatch;
import com.zenvonor.util.api.MGBatchStatusResponse;
import com.zenvonor.util.api.MGConnection;
import com.zenvonor.util.api.MGRequest;
import java.io.ByteArrayOutputStream;
import java.io.File;

public class BatchExample
{
	public static void main(String[] args) throws Exception
	{
		// The arguments are HOST PORT FILE.
		MGConnection conn = new MGConnection(args[0], Integer.parseInt(args[1]));
		MGBatch batch = conn.createBatch("example");
		MGRequest job = batch.createJobRequest();
		job.setFunction("DebabExec/DebabExec.ms", "processImage");
		job.setParam("_jobId", "0");
		job.setParam("_requestDir", "temp:/example");
		job.setParam("_destFile", "result.bin");
		job.addFile("_sourceFile", args[2], new File(args[2]).getName(), 65536);
		job.commit();
		batch.commit();

		// SendErrors asks for the job errors in the same reply. The loop polls every 200 ms until
		// the batch stops executing, with no time limit.
		MGBatchStatusResponse status = conn.batchStatus(batch.getID(), MGConnection.Flags.SendErrors);
		while (status.getExecuting()) {
			Thread.sleep(200);
			status = conn.batchStatus(batch.getID(), MGConnection.Flags.SendErrors);
		}
		System.out.println("batch " + batch.getID() + ": " + status.getSucceeded() + " succeeded, " + status.getErrored() + " failed");

		if (status.getErrored() > 0) {
			// A failed job leaves no new result, so its errors are shown instead.
			String[] errors = status.getBatchJobErrors();
			// The error list can be null, so the loop checks it first.
			for (int i = 0; errors != null && i < errors.length; i++)
				System.out.println("error: " + errors[i]);
		} else {
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			// This path joins the _requestDir and _destFile set on the job above.
			conn.requestFile("temp:/example/result.bin").streamResponse(result);
			System.out.println("fetched " + result.size() + " bytes: " + result);
		}
		conn.close();
	}
}
