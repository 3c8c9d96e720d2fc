package com.lanmeren.trinity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ConfigurableApplicationContext;

public class ServiceController {
    public static final String START_CMD = "-start";
    public static final String STOP_CMD = "-stop";
    public static final String RESTART_CMD = "-restart";
    public static final String STATUS_CMD = "-status";

    /**
     * Assigned in main for every argument other than -stop, so a plain -stop invocation never
     * creates a logger; status() and ServiceRunner use it and rely on that assignment.
     */
    private static Logger log;

    private ServiceController(){

    }

    public static void main(String[] args) throws IOException {

        List<String> commands = new ArrayList<>();
        // Stays -1 only when no command was given, since a command without a parsable port ends
        // main early.
        int port = -1;

        List<String> argList = new ArrayList<String>(Arrays.asList(args));
        Iterator<String> argIte = argList.iterator();
        while (argIte.hasNext()) {
            boolean getPort = false;
            String arg = argIte.next();
            // Only -stop skips logger creation; any other argument, including unknown ones,
            // triggers it.
            if (!arg.equalsIgnoreCase(STOP_CMD)) {
                log = LoggerFactory.getLogger(ServiceController.class);
            }

            if (arg.equalsIgnoreCase(START_CMD)) {
                commands.add(START_CMD);
                argIte.remove();
                getPort = true;
            } else if (arg.equalsIgnoreCase(STOP_CMD)) {
                commands.add(STOP_CMD);
                argIte.remove();
                getPort = true;
            } else if (arg.equalsIgnoreCase(RESTART_CMD)) {
                commands.add(RESTART_CMD);
                argIte.remove();
                getPort = true;
            } else if (arg.equalsIgnoreCase(STATUS_CMD)) {
                commands.add(STATUS_CMD);
                argIte.remove();
                getPort = true;
            }

            // The port must be the very next argument: "-status 8080" works, while "-status" alone
            // or "-status abc" prints a message and ends main without running anything.
            if (getPort) {
                try {
                    port = Integer.parseInt(argIte.next());
                    argIte.remove();
                } catch (NumberFormatException | NoSuchElementException e) {
                    System.out.println("Please specify service binding port!");
                    return;
                }
            }
        }

        // Anything not consumed as a command or its port is left in argList, e.g. "-start 8080 -x"
        // leaves [-x], so only the help text is printed.
        if (argList.size() != 0) {
            System.out.println("Unknown arguments : " + argList.toString());
            help();
            return;
        }

        // Repeated commands count separately, so "-stop 1 -stop 1" is rejected as more than one
        // command.
        if (commands.size() == 1) {
            String command = commands.get(0);
            switch (command) {
                case START_CMD:
                    start(port);
                    break;
                case STOP_CMD:
                    stop(port);
                    break;
                case RESTART_CMD:
                    restart(port);
                    break;
                case STATUS_CMD:
                    status(port);
                    break;
                default:
                    break;
            }
        } else if (commands.size() > 1) {
            System.err.println("Use one command at a time!");
        } else if (commands.size() == 0) {
            help();
        }
    }

    private static void help() {
        System.out.println("commands:");
        System.out.println("\t" + START_CMD + "\t\tStart WebService.");
        System.out.println("\t" + STOP_CMD + "\t\tStop WebService.");
        System.out.println("\t" + RESTART_CMD + "\tRestart WebService.");
        System.out.println("\t" + STATUS_CMD + "\t\tShow WebService status.");
        System.out.println("All commands need specifying \"port\" argument.");
    }

    /**
     * The control socket is bound in the ServiceRunner constructor before Spring starts, so a port
     * already in use fails here with an IOException and exits with -1 before the web service comes
     * up. The listener thread starts only after WebServiceApiApplication.main returns, i.e. after
     * the context has started; startup failures thrown as RuntimeException also exit with -1.
     */
    private static void start(int port) throws IOException {
        try {
            System.out.println("Starting service with binding port : " + port);
            ServiceRunner serviceRunner = new ServiceRunner(port);
            Thread thread = new Thread(serviceRunner);
            thread.setDaemon(true);
            WebServiceApiApplication.main(new String[0]);
            thread.start();
        } catch (IOException | RuntimeException e) {
            System.out.println("Error occured : " + e.toString());
            System.exit(-1);
        }
    }

    private static void stop(int port) {
        System.out.println("Send stop command to service.");
        String response;
        try {
            response = sendCommand(STOP_CMD, port);
            // The listener echoes -stop only after closing the context; any other reply is the
            // message of the exception it hit.
            if (response.equalsIgnoreCase(STOP_CMD)) {
                System.out.println("Service shutdown succeed!");
            } else {
                System.err.println("Service shutdown failed, message : " + response);
            }
        } catch (IOException e) {
            // A refused connection means nothing listens on the port, which is reported as a
            // service that is not running rather than as an error.
            if (e instanceof ConnectException && e.getMessage().contains("Connection refused")) {
                System.out.println("Service did not start.");
            } else {
                e.printStackTrace();
                System.out.println("Error occured : " + e.toString());
                System.exit(-1);
            }
        }
    }

    /**
     * stop() returns only after the old listener has closed the connection (see sendCommand), so
     * the port is expected to be free when start binds it again. If stop hit any error other than
     * a refused connection, the process has already exited.
     */
    private static void restart(int port) throws IOException {
        stop(port);
        start(port);
    }

    private static void status(int port) {
        String response;
        try {
            response = sendCommand(STATUS_CMD, port);
            System.out.println(response);
        } catch (IOException e) {
            if (e instanceof ConnectException && e.getMessage().contains("Connection refused")) {
                System.out.println("Service inactive.");
            } else {
                e.printStackTrace();
                // log is set here because the -status argument itself triggers logger creation in
                // main.
                log.error("Error occured : " + e.toString());
                System.exit(-1);
            }
        }

    }

    private static String sendCommand(String command, int port) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", port);
             BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())); BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
            bw.write(command);
            bw.newLine();
            bw.flush();
            String response = br.readLine();
            // Read until the listener closes the connection. After -stop that happens only when
            // the old process exits and its control port is released.
            while (br.read() != -1) {
                // discard
            }
            return response;
        }
    }

    /** Listens on the local control port for stop and status commands. */
    private static class ServiceRunner implements Runnable {
        /**
         * Created with the object and bound once; run() keeps accepting on it for the life of the
         * process, one connection at a time.
         */
        private ServerSocket serverSocket = new ServerSocket();

        private ServiceRunner(int port) throws IOException {
            // Binding to the loopback address limits control connections to the same machine.
            serverSocket.bind(new InetSocketAddress("127.0.0.1", port));
        }

        @Override
        public void run() {
            // Each connection carries one line; any other command, or a connection closed without
            // a line, is closed with no reply.
            while (true) {
                try {
                    try (Socket socket = serverSocket.accept();
                         BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                         BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()))) {

                        String command = br.readLine();
                        log.info("Get command : {}", command);
                        if (command != null && command.trim().equalsIgnoreCase(STOP_CMD)) {
                            try {
                                log.info("Shutdown service...");
                                ((ConfigurableApplicationContext) SpringContextUtil.getContext()).close();
                                bw.write(STOP_CMD);
                                bw.newLine();
                                bw.flush();
                                System.exit(0);
                            } catch (IOException e) {
                                e.printStackTrace();
                                System.exit(-1);
                            } catch (Exception e) {
                                e.printStackTrace();
                                bw.write(e.getMessage());
                                bw.newLine();
                                bw.flush();
                                System.exit(-1);
                            }

                        } else if (command != null && command.trim().equalsIgnoreCase(STATUS_CMD)) {
                            try {
                                ConfigurableApplicationContext context = (ConfigurableApplicationContext) SpringContextUtil.getContext();
                                if (context.isRunning()) {
                                    // The one-line reply is printed as is by status().
                                    bw.write("Service is running.");
                                } else {
                                    bw.write("Service is not running.");
                                }
                                bw.newLine();
                                bw.flush();
                            } catch (Exception e) {
                                e.printStackTrace();
                                bw.write(e.getMessage());
                                bw.newLine();
                                bw.flush();
                            }
                        }
                    }
                } catch (IOException e) {
                    // An I/O failure on one connection is printed, and the loop goes on accepting.
                    e.printStackTrace();
                }
            }
        }
    }
}
