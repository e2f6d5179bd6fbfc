/*
 * Holds a device description plus one optional command whose step list has a fixed capacity. It is
 * built by chaining setCommand and then appendCmdList calls, each of which returns the same
 * object.
 */
package com.valsaRia.Device.DataGson;

import android.util.Log;

public class BlindCmdGson {

    private String mac;
    private String name;
    private String type;
    private String make;
    private int channels;

    private Command command;

    public BlindCmdGson(String mac, String name, String type, String make, int channels) {
        this.mac = mac;
        this.name = name;
        this.type = type;
        this.make = make;
        this.channels = channels;
        this.command = null;
    }

    /**
     * Replaces any earlier command, so steps appended before this call are discarded. command_size
     * fixes how many steps can be kept.
     */
    public BlindCmdGson setCommand(int channel, String op_mode, int command_size) {
        this.command = new Command(channel, op_mode, command_size);

        return this;
    }

    /**
     * Without a prior setCommand, the step is only logged as an error and dropped.
     */
    public BlindCmdGson appendCmdList(double d, String c, String r) {

        if (this.command != null) {
            this.command.appendCmdList(d, c, r);
            Log.d("BlidCmdGson", "appendCmdList : " + d + c + r);
        } else {
            Log.e("BlindCmdGson", "appendCmdList : command null, check if setCommand() is called.");
        }

        return this;
    }

    static class Command {
        private int channel;
        private String description;
        private Cmd cmdList[];

        /**
         * Next free slot. It is transient so it stays out of the serialized form.
         */
        private transient int cmdIndex;

        public Command(int channel, String description, int command_size) {
            this.channel = channel;
            this.description = description;
            this.cmdList = new Cmd[command_size];
            this.cmdIndex = 0;
        }

        public Command appendCmdList(double d, String c, String r) {
            // Steps beyond capacity are silently ignored: with size 2, a third append changes
            // nothing. Unfilled slots stay null.
            if (this.cmdIndex < this.cmdList.length) {
                this.cmdList[cmdIndex] = new Cmd(d, c, r);
                cmdIndex++;
            }

            return this;
        }


        static class Cmd {
            private double dly;
            private String cmd;
            private String rpl;

            public Cmd(double d, String c, String r) {
                this.dly = d;
                this.cmd = c;
                this.rpl = r;
            }
        }
    }
}
