/**
 * Polls an HttpTask every 150 ms while it runs, and a timeout of 0 disables polling. Once the task
 * has been idle longer than timeoutMillis, it clears running. It then closes a "CLIENTUA" session
 * with "timeout" or "noinput" depending on hasInput; any other mode gets "<jump>timeout" queued
 * instead.
 */
final class TimeoutWatcher extends Thread
{
	
	private final HttpTask session;

	public final void run()
	{
		if (session.timeoutMillis == 0)
		{
			return;
		}
		
		while (true)
		{
			try
			{
				Thread.sleep(150);
			}
			catch (Exception e)
			{
			}
			if (!session.running)
			{
				return;
			}
			if (System.currentTimeMillis() - session.lastActivity > session.timeoutMillis)
			{
				break;
			}
		}
		
		session.running = false;
		if ("CLIENTUA".equals(session.mode))
		{
			if (session.hasInput)
			{
				session.closeWith("timeout");
			}
			else
			{
				session.closeWith("noinput");
			}
		}
		else
		{
			Display2.messageQueue.addElement("<jump>timeout");
		}
	}

	TimeoutWatcher(HttpTask session)
	{
		this.session = session;
	}
}
