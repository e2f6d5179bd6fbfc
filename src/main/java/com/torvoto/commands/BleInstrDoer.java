package com.torvoto.commands;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.AsyncTask;
import android.util.Log;

import com.Network.BluetoothLeService;
import com.valsaRia.Device.BleAsyncInterface.BleAsyncTaskCompleteListener;
import com.valsaRia.Device.BleAsyncInterface.BleTaskStepCompleteListener;
import com.valsaRia.Device.Device;
import com.torvoto.commands.ModbusHexCmd.DatatypeConverter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Sends commands over characteristicTX and reads replies from the listener's response list.
 */
public class BleInstrDoer {

    private static final String TAG = "BleInstrDoer";
    private Device selected_dev;
    private BluetoothGattCharacteristic characteristicTX, characteristicRX;
    private BluetoothLeService ble;
    private BleAsyncTaskCompleteListener callback;

    /**
     * Constructor. Remember to add the 'notify' characteristics when using this class
     *
     * @param selected_dev       Currently connected Device object
     * @param characteristicTX   BluetoothGattCharacteristic used for sending. (NORDIC RX)
     * @param characteristicRX   BluetoothGattCharacteristic used for receiving. (NORDIC TX)
     * @param ble                BluetoothLeService that is in use. Used for sending.
     * @param listener           BleAsyncTaskCompleteListener that will handle ble responses.
     */
    public BleInstrDoer(Device selected_dev, BluetoothGattCharacteristic characteristicTX, BluetoothGattCharacteristic characteristicRX, BluetoothLeService ble, BleAsyncTaskCompleteListener listener) {
        this.selected_dev = selected_dev;
        this.characteristicTX = characteristicTX;
        this.characteristicRX = characteristicRX;
        this.ble = ble;
        this.callback = listener;
        Log.d(TAG, "BleInstrDoer : Ready to work.");
    }

    /**
     * @return the current selected device.
     */
    public Device getSelected_dev() {
        return selected_dev;
    }

    /**
     * This is used to send Ble commands. You may still need to hook up the callback to
     * deal with the ble responses.
     *
     * @param cmd       command string to send
     * @param newnotify whether notifications on the receiving characteristic are enabled
     */
    public void instructionApply(String cmd, boolean newnotify) {
        Log.d(TAG, "instructionApply : " + cmd);
        try {
            // Notification on the receive characteristic is set after the write. A failure in
            // either step is only printed.
            ble.sendStringCommand(characteristicTX, cmd);
            ble.setCharacteristicNotification(characteristicRX, newnotify);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method can send instructions and wait for the response with only ONE replyPatrn.
     * <p>
     * If we don't find a reply pattern, this method will stay here for about one second to wait.
     * The waitting time is determined by the times of a while loop tries and wait 20 milliseconds
     * for each
     * <p>
     * NOTICE: do NOT use this method without starting a new thread because it will block
     * your main UI thread!
     *
     * @param cmd          current command
     * @param replyPattern given reply pattern, please use regular expression
     * @return the response attached to the reply pattern
     */
    public String instructionSendWaitCheck(String cmd, String replyPattern) throws NoBleResponseException, BleCommandNotLegalException {

        //reset current ble responses
        callback.resetBleResponse();

        // Responses are cleared before sending, so a reply left over from an earlier command
        // cannot satisfy the pattern.
        instructionApply(cmd, true);

        if (replyPattern == null) {
            Log.e(TAG, "instructionSendWaitCheck: I need an exception class for this");
        }
        Log.d(TAG, "instructionSendWaitCheck: command:" + cmd + "\\nresponsePattern" + replyPattern);


        //Exception for wrong commands
        if (replyPattern == null) {
            throw new BleCommandNotLegalException("BleCommand:" + cmd + " has no illegal response.");
        }

        // Polls every 20 ms and throws once tries passes 50, so the wait is about 51 × 20 ms,
        // roughly 1 s.
        int tries = 0;
        //when there is no pattern in the response
        while (findAMatchInList(callback.getBleResponse(), replyPattern) == null) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            tries++;
            if (tries > 50) {
                throw new NoBleResponseException("failed command: " + cmd + ";tried times: " + tries);
            }
        }

        // Matched again because the list may have grown since the check. The first matching entry
        // in list order is returned.
        return findAMatchInList(callback.getBleResponse(), replyPattern);
    }

    /**
     * String.matches needs the whole response to fit the pattern. Returns null when nothing
     * matches, including on an empty list.
     */
    public String findAMatchInList(ArrayList<String> responses, String replyPattern) {
        for (String response : responses) {
            if (response.matches(replyPattern)) {
                return response;
            }
        }
        return null;
    }

    public void bleCommandListApplyStep(ArrayList<BleCommand> bleCommands, BleTaskStepCompleteListener bleTaskStepCompleteListener, String task_index, int current_step) {
        new bleCommandsListStepTask(bleCommands, bleTaskStepCompleteListener, task_index, current_step).execute();
    }

    public void instructionByteApply(byte[] bytes, boolean notify) {
        Log.d(TAG, "instructionByteApply: bytes: " + new String(bytes));

        this.characteristicTX.setValue(bytes);
        ble.sendByteCommand(characteristicTX);
        ble.setCharacteristicNotification(characteristicRX, notify);
    }

    public void bleByteCommandListApplyStep(ArrayList<BleCommand> bleCommands, BleTaskStepCompleteListener bleTaskStepCompleteListener, String task_index, int current_step) {
        new bleByteCommandsListStepTask(bleCommands, bleTaskStepCompleteListener, task_index, current_step).execute();

    }

    /**
     * Runs the commands one after another on a background thread. Any timeout, illegal command or
     * interrupt stops the loop and hands null to the listener, not the replies gathered so far.
     */
    private class bleCommandsListStepTask extends AsyncTask<Void, Void, ArrayList<String>> {
        private ArrayList<BleCommand> bleCommands;
        private BleTaskStepCompleteListener bleTaskStepCompleteListener;
        private String task_index;
        private int current_step;

        /*bleTaskStepCompleteListener: The handler of bleTask, notified when this step completes*/
        public bleCommandsListStepTask(ArrayList<BleCommand> bleCommands, BleTaskStepCompleteListener bleTaskStepCompleteListener, String task_index, int current_step) {
            this.bleCommands = bleCommands;
            this.bleTaskStepCompleteListener = bleTaskStepCompleteListener;
            this.task_index = task_index;
            this.current_step = current_step;
        }

        @Override
        protected ArrayList<String> doInBackground(Void... voids) {
            String receivedString = null;
            ArrayList<String> receivedStringArray = new ArrayList<>();

            for (BleCommand bleCommandItem : bleCommands) {
                String cmd = bleCommandItem.getCommand();
                String console_cmd = cmd.split("->>")[0];
                try {
                    //wait for the response matching the command's reply pattern
                    instructionSendWaitCheck(cmd, BleInstructions.getReplPatrnFromCommd(cmd, task_index));
                    // The scan command still waits for its reply pattern, but its result is taken
                    // from the WiFi response instead.
                    if (cmd.equals("SCANXXXXXXXXXXXXXXXX")) {
                        //Response from WiFi scanning
                        receivedString = callback.getWiFiResponse();
                    } else {
                        //Response from ble device
                        receivedString = findAMatchInList(callback.getBleResponse(), BleInstructions.getReplPatrnFromCommd(cmd, task_index));
                    }
                    receivedStringArray.add(receivedString);

                    // Pause after each reply before the next command is sent.
                    Thread.sleep(bleCommandItem.getDelay());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return null;
                } catch (NoBleResponseException e) {
                    e.printStackTrace();
                    Log.e(TAG, "doInBackground: Waiting response exceeds time limit.");
                    return null;
                } catch (BleCommandNotLegalException e) {
                    Log.e(TAG, "doInBackground: " + e.getMessage());
                    return null;
                }
            }
            return receivedStringArray;
        }

        /**
         * The step is advanced by one even when rs is null, so the listener has to handle null.
         */
        @Override
        protected void onPostExecute(ArrayList<String> rs) {
            //If there are any following steps after this, continue NEXT step
            bleTaskStepCompleteListener.onBleTaskStepComplete(task_index, current_step + 1, rs);
        }
    }

    public void sendIndividualBleCommands(BleCommand bleCommand, BleTaskStepCompleteListener bleTaskStepCompleteListener, String task_index, int current_step) {
        new IndividualBleCommandsAsyncTask(bleCommand, bleTaskStepCompleteListener, task_index, current_step).execute();
    }

    /**
     * Sends one command split into 20-byte packets. Each packet must be acknowledged with ok+gotit
     * before the next is sent.
     */
    public class IndividualBleCommandsAsyncTask extends AsyncTask<Void, Void, ArrayList<String>> {
        private BleCommand mBleCommand;
        private BleTaskStepCompleteListener mBleTaskStepCompleteListener;
        private String mTaskIndex;
        private int mCurrentStep;

        public IndividualBleCommandsAsyncTask(BleCommand bleCommand, BleTaskStepCompleteListener bleTaskStepCompleteListener, String task_index, int current_step) {
            mBleCommand = bleCommand;
            mBleTaskStepCompleteListener = bleTaskStepCompleteListener;
            mTaskIndex = task_index;
            mCurrentStep = current_step;
        }

        @Override
        protected ArrayList<String> doInBackground(Void... voids) {
            ArrayList<String> receivedStringArray = new ArrayList<>();

            List<byte[]> packetList = getPacketList(mBleCommand.getCommand());

            for (byte[] bytes : packetList) {
                int tries = 0;
                // Cleared per packet so the previous packet's acknowledgement does not count for
                // this one.
                callback.resetBleResponse();
                try {
                    instructionByteApply(bytes, true);
                    // Here the command's delay is the poll interval, so the timeout is 50 × delay.
                    // For example, 100 ms gives about 5 s. A delay of 0 polls without pausing.
                    while (!hasReceivedResponse()) {
                        tries++;

                        if (tries > 50) {
                            throw new NoBleResponseException("failed command: " + mBleCommand.getCommand() + ";tried times: " + tries);
                        }
                        Thread.sleep(mBleCommand.getDelay());
                    }
                    // Each packet overwrites this, so only the last packet's responses are
                    // returned. An empty command sends no packet and returns an empty list.
                    receivedStringArray = callback.getBleResponse();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return null;
                } catch (NoBleResponseException e) {
                    e.printStackTrace();
                    Log.e(TAG, "doInBackground: Waiting response exceeds time limit.");
                    return null;
                }
            }
            return receivedStringArray;
        }

        @Override
        protected void onPostExecute(ArrayList<String> rs) {
            //If there are any following steps after this, continue NEXT step
            mBleTaskStepCompleteListener.onBleTaskStepComplete(mTaskIndex, mCurrentStep + 1, rs);
        }
    }

    /**
     * Case-insensitive. The whole response must be ok+gotit, and extra characters fail the match.
     */
    private boolean hasReceivedResponse() {
        boolean received = false;
        if (callback.getBleResponse().isEmpty()) {
            return false;
        } else {
            for (String response : callback.getBleResponse()) {
                if (response.toLowerCase().matches("^ok\\+gotit")) {
                    received = true;
                    break;
                }
            }
        }
        return received;
    }

    /**
     * Parses each command as hex and sends it with notifications off. It waits only the command's
     * delay and reads no reply, so the listener always gets null.
     */
    private class bleByteCommandsListStepTask extends AsyncTask<Void, Void, Void> {
        private ArrayList<BleCommand> bleCommands;
        private BleTaskStepCompleteListener bleTaskStepCompleteListener;
        private String task_index;
        private int current_step;

        public bleByteCommandsListStepTask(ArrayList<BleCommand> bleCommands, BleTaskStepCompleteListener bleTaskStepCompleteListener, String task_index, int current_step) {
            this.bleCommands = bleCommands;
            this.bleTaskStepCompleteListener = bleTaskStepCompleteListener;
            this.task_index = task_index;
            this.current_step = current_step;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            for (BleCommand bleCommandItem : bleCommands) {
                byte[] bytes;
                String cmd = bleCommandItem.getCommand();
                try {
                    bytes = DatatypeConverter.parseHexBinary(cmd);
                    instructionByteApply(bytes, false);

                    Thread.sleep(bleCommandItem.getDelay());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            //If there are any following steps after this, continue NEXT step
            bleTaskStepCompleteListener.onBleTaskStepComplete(task_index, current_step + 1, null);
        }
    }

    /**
     * Splits the UTF-8 bytes into 20-byte packets: 45 bytes give ceil(2.25) = 3 packets of 20, 20
     * and 5. A multibyte character can be split across two packets. An empty command gives no
     * packets.
     */
    private List<byte[]> getPacketList(String cmd) {
        byte[] bytes = cmd.getBytes(StandardCharsets.UTF_8);
        List<byte[]> bytesList = new ArrayList<>();
        int packetNum = (int) Math.ceil(bytes.length / 20.0F);
        int start = 0;
        for (int i = 0; i < packetNum; i++) {
            byte[] packet;
            if (i == packetNum - 1) {
                packet = Arrays.copyOfRange(bytes, start, bytes.length);
            } else {
                packet = Arrays.copyOfRange(bytes, start, start + 20);
                start = start + 20;
            }
            bytesList.add(packet);
        }
        return bytesList;
    }
}
