package app.bluetooth;

class WriteCharacteristicCallback extends b.a.a.b.k {
        final FlutterBluePlugin plugin;
        final b.a.a.c.c_2 device;
        final Protos.WriteCharacteristicRequest request;

        WriteCharacteristicCallback(FlutterBluePlugin plugin, b.a.a.c.c_2 device, Protos.WriteCharacteristicRequest request) {
            this.plugin = plugin;
            this.device = device;
            this.request = request;
        }

        /**
         * The local builder shadows the field, so this.request is the caller's original request.
         * value, requestType and mtu are not sent.
         */
        @Override
        public void a(final int requestType, final int mtu, final byte[] value) {
            Protos.WriteCharacteristicRequest.Builder request = Protos.WriteCharacteristicRequest.newBuilder();
            request.setDeviceId(device.b());
            request.setServiceUuid(this.request.getServiceUuid());
            request.setCharacteristicUuid(this.request.getCharacteristicUuid());

            Protos.WriteCharacteristicResponse.Builder data = Protos.WriteCharacteristicResponse.newBuilder();
            data.setRequest(request);
            data.setSuccess(true);
            plugin.sendToDart("WriteCharacteristicResponse", data.build().toByteArray());
        }

        /**
         * A failure sends a WriteCharacteristicResponse event with success false, naming the
         * caller's request.
         */
        @Override
        public void a(b.a.a.d.a_2 exception) {
            Protos.WriteCharacteristicResponse.Builder data = Protos.WriteCharacteristicResponse.newBuilder();
            data.setRequest(request);
            data.setSuccess(false);
            plugin.sendToDart("WriteCharacteristicResponse", data.build().toByteArray());
        }
    }
