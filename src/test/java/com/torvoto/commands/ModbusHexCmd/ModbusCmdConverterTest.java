package com.torvoto.commands.ModbusHexCmd;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Frames are upper-case hex strings, two characters per byte.
 */
public class ModbusCmdConverterTest {

    @Test
    public void writingHeatModeToTheThermostatGivesTheModbusFrameWithItsCrcLowByteFirst() {
        // slave 7, write multiple registers (0x10), register 1, 1 register, 2 bytes: 0x0002, CRC 0xE00D
        assertEquals("0710000100010200020DE0", new ModbusCmdConverter(7).multiRegWrite(1, 1, new int[]{0, 2}));
    }
}
