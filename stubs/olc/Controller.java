/*
 * Stand-in for the train controller (OLC) that WiFi Throttle drives; the real one cannot be had here.
 * Written from the app's own calls: a TCP line protocol (one CRLF line in, one line out) over the
 * state of its slots, track power and fast clock, and a 136-byte UDP announcement every second.
 * It prints each request and the resulting state.
 *
 * Start: java stubs/olc/Controller.java [tcp port, 3499] [fast clock rate, 0 = none]
 *        [announcement host, 127.0.0.1] [slots, 8]
 */
package olc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;

public class Controller implements AutoCloseable {
    static class Slot {
        int address;
        int speed;
        boolean forward = true;
        BitSet functions = new BitSet();
    }

    /** Every request line received, in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final ServerSocket server;
    private final DatagramSocket announcer;
    private final Slot[] slots;
    private final int rate;
    private final long clockStart = System.currentTimeMillis();
    private final int clockStartSecond = LocalTime.now().toSecondOfDay();
    private boolean power;
    private volatile boolean closed;

    public Controller(int port, int rate, String announceHost, int slotCount) throws IOException {
        this.rate = rate;
        slots = new Slot[slotCount];
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        announcer = new DatagramSocket();
        InetAddress target = InetAddress.getByName(announceHost);
        daemon(() -> {
            while (!closed) {
                try {
                    Socket client = server.accept();
                    daemon(() -> serve(client));
                } catch (IOException e) {
                    // closed
                }
            }
        });
        byte[] packet = announcement();
        daemon(() -> {
            while (!closed) {
                try {
                    announcer.send(new DatagramPacket(packet, packet.length, target, 3498));
                    Thread.sleep(1000);
                } catch (Exception e) {
                    // closed
                }
            }
        });
    }

    public int port() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        closed = true;
        server.close();
        announcer.close();
    }

    private static void daemon(Runnable body) {
        Thread thread = new Thread(body);
        thread.setDaemon(true);
        thread.start();
    }

    /** IP text at 0, machine name at 20, then IP length, name length, port and CRC32 of 0-131. */
    byte[] announcement() {
        byte[] ip = server.getInetAddress().getHostAddress().getBytes(StandardCharsets.UTF_8);
        String machine;
        try {
            machine = InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            machine = "localhost";
        }
        byte[] name = machine.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.allocate(136);
        buffer.put(ip).position(20);
        buffer.put(name, 0, Math.min(name.length, 100)).position(120);
        buffer.putInt(ip.length).putInt(Math.min(name.length, 100)).putInt(port());
        CRC32 crc = new CRC32();
        crc.update(buffer.array(), 0, 132);
        buffer.putInt((int) crc.getValue());
        return buffer.array();
    }

    private void serve(Socket client) {
        try (client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            Writer out = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8);
            String title = client.getRemoteSocketAddress().toString();
            for (String line; (line = in.readLine()) != null; ) {
                received.add(line);
                String reply;
                synchronized (this) {
                    String[] words = line.trim().split(" +");
                    try {
                        if (words[0].equals("SETTITLE")) {
                            title = line.trim().substring(8).trim();
                            reply = "OK";
                        } else {
                            reply = answer(words);
                        }
                    } catch (RuntimeException e) {
                        reply = "ERROR";
                    }
                    System.out.println("[" + title + "] " + line + " -> " + reply + "  | " + state());
                }
                out.write(reply + "\r\n");
                out.flush();
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private String answer(String[] words) {
        switch (words[0]) {
        case "SETPOWER":
            power = Integer.parseInt(words[1]) != 0;
            return "OK";
        case "ALLOCSLOT":
            int address = Integer.parseInt(words[1]);
            int free = -1;
            for (int i = slots.length - 1; i >= 0; i--) {
                if (slots[i] == null) {
                    free = i;
                } else if (slots[i].address == address) {
                    return Integer.toString(i);
                }
            }
            if (free != -1) {
                slots[free] = new Slot();
                slots[free].address = address;
            }
            return Integer.toString(free);
        case "FREESLOT":
            held(words[1]);
            slots[Integer.parseInt(words[1])] = null;
            return "OK";
        case "GETSPEED":
            return Integer.toString(held(words[1]).speed);
        case "SETSPEED":
            held(words[1]).speed = Integer.parseInt(words[2]);
            return "OK";
        case "REVERSE":
            Slot slot = held(words[1]);
            slot.forward = !slot.forward;
            return "OK";
        case "GETFUNCTION":
            int number = Integer.parseInt(words[1]);
            if (number < 0 || number >= slots.length || slots[number] == null) {
                return "0";
            }
            StringBuilder states = new StringBuilder("1");
            for (int i = 2; i < words.length; i++) {
                states.append(slots[number].functions.get(Integer.parseInt(words[i])) ? " 1" : " 0");
            }
            return states.toString();
        case "SETFUNCTION":
            held(words[1]).functions.set(Integer.parseInt(words[2]), Integer.parseInt(words[3]) != 0);
            return "OK";
        case "GETFASTCLOCK":
            if (rate == 0) {
                return "0 0 0 0 0 0";
            }
            long seconds = clockStartSecond + (System.currentTimeMillis() - clockStart) * rate / 1000;
            return "1 " + rate + " " + seconds / 86400 + " " + seconds / 3600 % 24 + " " + seconds / 60 % 60 + " " + seconds % 60;
        default:
            throw new IllegalArgumentException(words[0]);
        }
    }

    private Slot held(String word) {
        Slot slot = slots[Integer.parseInt(word)];
        if (slot == null) {
            throw new IllegalStateException("slot " + word + " is free");
        }
        return slot;
    }

    private String state() {
        StringBuilder text = new StringBuilder("power " + (power ? "on" : "off"));
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null) {
                text.append(", slot ").append(i).append(": address ").append(slots[i].address)
                    .append(" speed ").append(slots[i].speed).append(slots[i].forward ? " forward" : " reverse")
                    .append(" functions ").append(slots[i].functions);
            }
        }
        return text.toString();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 3499;
        int rate = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        String host = args.length > 2 ? args[2] : "127.0.0.1";
        int slotCount = args.length > 3 ? Integer.parseInt(args[3]) : 8;
        new Controller(port, rate, host, slotCount);
        System.out.println("Controller stand-in on 127.0.0.1:" + port + ", announcing to " + host + ":3498");
        Thread.currentThread().join();
    }
}
