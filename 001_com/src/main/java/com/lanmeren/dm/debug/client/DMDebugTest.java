/*
 * A test driver for the debug controller over RPC. It loads the XML configuration named by -config
 * and obtains an IDMDebugController proxy from a session on localhost port 18083. It initialises
 * the proxy with the document, reports the elapsed time, runs test1, then stops the controller and
 * closes the session. Each test sets the step count, the breakpoints or the stored-record limit
 * before calling play, then dumps the records stored for every queue.
 */
package com.lanmeren.dm.debug.client;

import com.lanmeren.common.Cmdline;
import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.debug.breakpoint.DMBreakOnPosition;
import com.lanmeren.dm.debug.breakpoint.DMBreakOnTransRule;
import com.lanmeren.dm.debug.breakpoint.IDMBreakPoint;
import com.lanmeren.dm.debug.server.IDMDebugController;
import com.lanmeren.tcprpc.InstanceType;
import com.lanmeren.tcprpc.RpcSession;
import com.lanmeren.util.XmlUtil;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jdom2.Document;

public class DMDebugTest
{

    public static void main(String argv[]) throws Exception
    {
        String configFileName = Cmdline.getOption(argv, "-config");
        if (configFileName == null)
        {
            errExit("-config option not provided!");
        }
        // Timing starts before the XML load, so the reported init time covers parsing the file as
        // well as the remote init call.
        long t0 = System.currentTimeMillis();
        // load the configuration document
        Document doc = null;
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
        RpcSession session = null;
        IDMDebugController ctrl = null;
        session = new RpcSession("localhost", 18083);
        ctrl = session.getService(IDMDebugController.class, InstanceType.ThreadLocal);
        ctrl.init(doc);
        long t1 = System.currentTimeMillis();
        System.out.println("init time = " + (t1 - t0) + "ms.");


        dumpQueueProperties(ctrl.getQueueProperties());

        test1(ctrl);
        ctrl.stop();
        if(session != null)
            session.close();
    }

    private static void testBreakPoint1(IDMDebugController ctrl) throws Exception
    {
        // Each play runs with whatever step count, breakpoints and record limit were last set, and
        // the dump after it shows the stored records at that point.
        ctrl.setMaxStoredRecords(20);
        ctrl.setStepCount(1);
        ctrl.play();
        dumpQueueProperties(ctrl.getQueueProperties());
        // clear breakpoint
        ctrl.setStepCount(-1);
        LinkedList<IDMBreakPoint> bps = new LinkedList<IDMBreakPoint>();
        // Because of the position+1 comparison in DMBreakOnPosition, this breakpoint fires when
        // the reported position is 4.
        bps.add(new DMBreakOnPosition(5));

        ctrl.setBreakpoints("queue1", bps);
        ctrl.play();
        dumpQueueProperties(ctrl.getQueueProperties());

        ctrl.setStepCount(1);
        ctrl.play();
        dumpQueueProperties(ctrl.getQueueProperties());
        ctrl.play();
        dumpQueueProperties(ctrl.getQueueProperties());

        // clear breakpoint
        ctrl.setStepCount(-1);
        ctrl.play();
        dumpQueueProperties(ctrl.getQueueProperties());
        ctrl.setStepCount(1);
        ctrl.play();
        dumpQueueProperties(ctrl.getQueueProperties());
        ctrl.setStepCount(4);
        ctrl.play();
        dumpQueueProperties(ctrl.getQueueProperties());
    }

    private static void testRouterRule(IDMDebugController ctrl) throws Exception
    {
        LinkedList<IDMBreakPoint> bps = new LinkedList<IDMBreakPoint>();
        // The rule fires on records whose cust_lastname is judged empty by ISEMPTY, and it is
        // parsed again each time it is checked.
        IDMBreakPoint bp = new DMBreakOnTransRule("ISEMPTY(cust_lastname)");
        bps.add(bp);
        ctrl.setMaxStoredRecords(20);
        // Both a step count of 11 and the rule breakpoint are in force for this single play.
        ctrl.setStepCount(11);
        ctrl.setBreakpoints("queue1", bps);
        ctrl.play();
        dumpQueueProperties(ctrl.getQueueProperties());
    }

    private static void test1(IDMDebugController ctrl) throws Exception
    {
        // Two stepping plays run first, one with a count of 1 and then one with a count of 5,
        // before stepping is cleared for the breakpoint runs.
        ctrl.setStepCount(1);
        ctrl.play();
        dumpQueueProperties(ctrl.getQueueProperties());
        ctrl.setStepCount(5);
        ctrl.play();
        dumpQueueProperties(ctrl.getQueueProperties());
        // clear breakpoint
        ctrl.setStepCount(-1);

        // Breakpoints are set per queue, each with its own list: queue1 breaks at
        // DMBreakOnPosition(10) and queue2 at DMBreakOnPosition(13).
        LinkedList<IDMBreakPoint> bps1 = new LinkedList<IDMBreakPoint>();
        bps1.add(new DMBreakOnPosition(10));
        ctrl.setBreakpoints("queue1", bps1);

        LinkedList<IDMBreakPoint> bps2 = new LinkedList<IDMBreakPoint>();
        bps2.add(new DMBreakOnPosition(13));
        ctrl.setBreakpoints("queue2", bps2);

        // Three plays follow with the same breakpoints, and each dump shows the state after that
        // play.
        ctrl.play();
        dumpQueueProperties(ctrl.getQueueProperties());
        ctrl.play();
        dumpQueueProperties(ctrl.getQueueProperties());
        ctrl.play();
        dumpQueueProperties(ctrl.getQueueProperties());
    }

    /**
     * Each map holds one queue's properties. Only its storedRecords array is printed, wrapped by
     * Arrays.asList so each record's toString appears.
     */
    private static void dumpQueueProperties(List<Map<String, Object>> allProperties)
    {

        for (Map<String, Object> properties : allProperties)
        {
            DMRecord[] records = (DMRecord[])properties.get("storedRecords");

            System.out.println("records=" + Arrays.asList(records));

        }
    }

    /**
     * Prints the message to stderr and ends the JVM with status 1, so a call to it never returns.
     */
    private static void errExit(String msg)
    {
        System.err.println(msg);
        System.exit(1);
    }

}
