/*
 * Response type for ParsedMRL and HotFolder requests; it adds nothing to what MGResponse reads.
 */
package com.zenvonor.util.api;

import java.io.IOException;

class MGMediaGeneratorResponse extends MGResponse
{
	MGMediaGeneratorResponse(MGRequest req, boolean discard)
		throws IOException, MGException
	{
		super(req, discard);
	}
}
