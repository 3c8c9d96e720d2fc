/*
 * A command-line driver that loads the XML configuration named by -config and runs a fixed debug
 * script over a TCP command session. It sends dd-init with the document, one dd-step on queue1,
 * then dd-play, and prints the returned queue properties and record text after each. It then
 * closes the session. Each reply is checked against the expected command, and any unexpected reply
 * ends the process with status 1. The host and port are fixed constants.
 */
package com.lanmeren.dm.debug.client;

import com.lanmeren.common.Cmdline;
import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.debug.Constant;
import com.lanmeren.tcpcmd.CommandSession;
import com.lanmeren.tcpcmd.CommandVO;
import com.lanmeren.util.XmlUtil;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import org.jdom2.Document;

@Deprecated
public class DMDebugClient
{

    final static String ip = "localhost";
    final static int port = 9876;

    public static void main(String argv[]) throws Exception
    {
        String configFileName = Cmdline.getOption(argv, "-config");
        if (configFileName == null)
        {
            // errExit calls System.exit, so execution never continues with a null file name.
            errExit("-config option not provided!");
        }

        // load the configuration document
        Document doc = null;
        // A load failure prints its trace and leaves doc null, and the check below turns that into
        // an exit.
        try
        {
            doc = XmlUtil.FileToDocument(configFileName);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        if (doc == null)
        {
            errExit("XML document [" + configFileName + "] loading error ");
        }

        CommandSession session = new CommandSession(ip, port);
        System.out.println("Start the DMDebug Session.");
        System.out.println("ip   = " + ip);
        System.out.println("port = " + port);

        // start testing
        CommandVO cmdVO = null;
        CommandVO retVO = null;
        LinkedList<LinkedHashMap<String, Object>> queueProperties = null;
        DMRecord record = null;

        // dd-init
        cmdVO = new CommandVO(Constant.DEBUG_INIT);
        // The whole configuration document travels as the payload of dd-init.
        cmdVO.put(doc);
        retVO = session.send(cmdVO);
        checkReturn(CommandVO.OK, retVO);

        // dd-step queue1 count=1
        cmdVO = new CommandVO(Constant.DEBUG_STEP,
                    new Serializable[]{"queue1", 1});
        // The step command carries the queue name and a step count of one as its arguments.
        retVO = session.send(cmdVO);
        checkReturn(CommandVO.OK, retVO);
        // Queue properties are popped under the key queue and the record by its type. The record
        // may be null, so rawText is printed only when a record came back.
        queueProperties = (LinkedList)
            retVO.pop("queue", LinkedList.class);
        record = (DMRecord)retVO.pop(DMRecord.class);
        System.out.println("queueContext = " + queueProperties);
        if (record != null)
        {
            System.out.println("record.rawText = " + record.rawText);
        }

        // dd-play
        cmdVO = new CommandVO(Constant.DEBUG_PLAY);
        retVO = session.send(cmdVO);
        checkReturn(CommandVO.OK, retVO);
        queueProperties = (LinkedList)
            retVO.pop("queue", LinkedList.class);
        record = (DMRecord)retVO.pop(DMRecord.class);
        System.out.println("queueContext = " + queueProperties);
        if (record != null)
        {
            System.out.println("record.rawText = " + record.rawText);
        }

        // close the debugger session
        cmdVO = CommandVO.CLOSE_SESSION;
        retVO = session.send(cmdVO);
        checkReturn(CommandVO.CLOSE_SESSION, retVO);
    }

    /**
     * Matches the reply by command identity through isCommand. On a mismatch it prints the reply,
     * and if the reply is an EXCEPTION command it pops the carried exception and prints its stack
     * trace before exiting with status 1.
     */
    private static void checkReturn(CommandVO expected, CommandVO target)
    {
        if (!expected.isCommand(target))
        {
            System.err.println("ERROR RETURN: " + target);
            if (CommandVO.EXCEPTION.isCommand(target))
            {
                Exception e = (Exception)target.pop(Exception.class);
                System.err.println(getStackTraceString(e));
            }
            System.exit(1);
        }
    }

    private static void errExit(String msg)
    {
        System.err.println(msg);
        System.exit(1);
    }

    /**
     * Captures the printed stack trace in a StringWriter so it can be written to stderr as one
     * string.
     */
    private static String getStackTraceString(Exception exception)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        exception.printStackTrace(pw);
        String ret = sw.toString();
        pw.close();
        return ret;
    }

}
