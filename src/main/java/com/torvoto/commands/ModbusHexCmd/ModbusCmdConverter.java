package com.torvoto.commands.ModbusHexCmd;

import java.util.HashMap;

/**
 * Builds Modbus RTU frames (as hex text) for one slave, and the form fields of the thermostat's
 * LAN register requests.
 */
public class ModbusCmdConverter {

    public static final int FUNC_MULTI_REG_WRITE = 0x10;

    private final int slave;

    public ModbusCmdConverter(int slave) {
        this.slave = slave;
    }

    /**
     * Write multiple registers (function 0x10): slave, 0x10, start address, register count,
     * byte count, the data bytes, then the CRC-16/Modbus low byte first. Slave 7, address 1,
     * count 1, data {0,2} gives "0710000100010200020DE0".
     */
    public String multiRegWrite(int addr, int count, int[] dataBytes) {
        // There are 7 header bytes (slave, function, address hi/lo, count hi/lo, byte count), then
        // the data, then 2 CRC bytes. The example has 11 bytes, which is 22 hex digits.
        byte[] frame = new byte[7 + dataBytes.length + 2];
        frame[0] = (byte) slave;
        frame[1] = (byte) FUNC_MULTI_REG_WRITE;
        frame[2] = (byte) (addr >> 8);
        frame[3] = (byte) addr;
        frame[4] = (byte) (count >> 8);
        frame[5] = (byte) count;
        // The byte count is dataBytes.length, not 2 × count, so callers must pass two bytes per
        // register. A length above 255 is truncated.
        frame[6] = (byte) dataBytes.length;
        for (int i = 0; i < dataBytes.length; i++) {
            // Only the low 8 bits of each value are kept.
            frame[7 + i] = (byte) dataBytes[i];
        }
        // The CRC covers every byte except its own two slots.
        int crc = crc16(frame, frame.length - 2);
        // The CRC is sent low byte first; in the example that is 0D then E0.
        frame[frame.length - 2] = (byte) crc;
        frame[frame.length - 1] = (byte) (crc >> 8);
        return DatatypeConverter.printHexBinary(frame);
    }

    /** CRC-16/Modbus (polynomial 0xA001 reflected, initial 0xFFFF) of the first len bytes. */
    public static int crc16(byte[] data, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            // The mask undoes sign extension for bytes of 0x80 and above.
            crc ^= data[i] & 0xFF;
            for (int b = 0; b < 8; b++) {
                // Shift right one bit at a time, XOR-ing in the reflected polynomial whenever the
                // bit shifted out was 1.
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return crc & 0xFFFF;
    }

    /** Form fields of a register write: cmd, addr and val. */
    public static HashMap<String, String> generatePostPara(int cmd, int addr, int val) {
        // The value is added to the read fields as decimal text.
        HashMap<String, String> map = generatePostPara(cmd, addr);
        map.put("val", String.valueOf(val));
        return map;
    }

    /** Form fields of a register or coil read: cmd and addr. */
    public static HashMap<String, String> generatePostPara(int cmd, int addr) {
        HashMap<String, String> map = new HashMap<>();
        map.put("cmd", String.valueOf(cmd));
        map.put("addr", String.valueOf(addr));
        return map;
    }
}
