package com.zenvonor.DebabExec;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Each test gets a BPService of its own, started before and stopped after it. */
abstract class ServiceTest
{
	@TempDir File mDir;
	ServiceRun mRun;

	@BeforeEach
	void start() throws Exception
	{
		mRun = new ServiceRun(mDir);
		mRun.start();
	}

	@AfterEach
	void stop() throws Exception
	{
		mRun.stop();
	}
}
