/*
 * Turns one ScanDevice into a row of a SimpleCell-based list. The cell names the item_scan_device
 * layout, the ViewHolder finds its two TextViews once, and every bind writes the device's name and
 * MAC address into them.
 */
package cell;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaychang.srv.SimpleCell;
import com.neoline.easyriding.R;

import model.ScanDevice;

/**
 * One row of the scan list: the device's name and MAC address.
 */
public class ScanDeviceItem extends SimpleCell<ScanDevice, ScanDeviceItem.ViewHolder> {

    public ScanDeviceItem(ScanDevice device) {
        super(device);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.item_scan_device;
    }

    @Override
    protected ViewHolder onCreateViewHolder(View cellView) {
        return new ViewHolder(cellView);
    }

    @Override
    protected void onBindViewHolder(ViewHolder holder) {
        // getName can return null, for instance when the device's name is not known; the row then
        // shows no name.
        holder.name.setText(getItem().getDevice().getName());
        holder.mac.setText(getItem().getDevice().getAddress());
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView mac;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.device_name);
            mac = itemView.findViewById(R.id.device_mac);
        }
    }
}
