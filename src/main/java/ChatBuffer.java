/*
 * Holds queued chat messages, a count starting at 0, and the previous message's last line.
 */
import java.util.Vector;

//聊天信息消息缓冲区
public final class ChatBuffer {
	//消息队列
	Vector messages;
	int count=0;
	//上一条消息的最后一行的指针
	RichText currentLine;
	
	ChatBuffer()
	{
		messages = new Vector();
	}

}
