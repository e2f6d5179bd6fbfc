/*
 * Pairs a type string with a nested command that holds a channel number and a description. The
 * constructor passes channels straight through as that command's channel.
 */
package com.valsaRia.Device.DataGson;

public class SchBlindGson {
    private String type;
    private SchCommand command;

    public SchBlindGson(String type, int channels, String description) {
        this.type = type;
        this.command = new SchCommand(channels, description);
    }

    static class SchCommand {
        private int channel;
        private String description;

        public SchCommand(int channel, String description) {
            this.channel = channel;
            this.description = description;
        }
    }
}
