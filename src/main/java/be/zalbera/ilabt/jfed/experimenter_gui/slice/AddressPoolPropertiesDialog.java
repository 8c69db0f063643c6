/*
 * Shows a read-only dialog listing the IPv4 entries of an address pool, one row per entry with its
 * address and netmask. The constructor builds the whole dialog. The two columns read each IPv4's
 * getters, and a row factory gives every row a context menu that copies the address or the netmask
 * to the system clipboard. The table is backed by the pool's own observable list, so its rows and
 * its bound height follow changes to that list while the dialog is open.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice;

import be.zalbera.ilabt.jfed.experimenter_gui.util.ImageUtil;
import be.zalbera.ilabt.jfed.rspec.model.IPv4;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXAddressPool;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.VBox;

import org.controlsfx.glyphfont.FontAwesome;

public class AddressPoolPropertiesDialog extends Dialog<ButtonType> {

  private final TableView<IPv4> addressesTableView;
  private final TableColumn<IPv4, String> addressTableColumn;
  private final TableColumn<IPv4, String> netmaskTableColumn;
  private final FXAddressPool addressPool;

  public AddressPoolPropertiesDialog(FXAddressPool addressPool) {
    this.addressPool = addressPool;
    setTitle(String.format("Address pool '%s'", addressPool.getClientId()));
    setHeaderText(getTitle());
    setGraphic(new ImageView(new Image(ImageUtil.class.getResource("/images/node_types/64/addresspool.png").toExternalForm())));

    addressTableColumn = new TableColumn("IP Address");
    addressTableColumn.setCellValueFactory((TableColumn.CellDataFeatures<IPv4, String> p) -> new ReadOnlyStringWrapper(p.getValue().getAddress()));
    netmaskTableColumn = new TableColumn("Netmask");
    netmaskTableColumn.setCellValueFactory((TableColumn.CellDataFeatures<IPv4, String> p) -> new ReadOnlyStringWrapper(p.getValue().getNetmask()));

    addressesTableView = new TableView<>();
    addressesTableView.getColumns().add(addressTableColumn);
    addressesTableView.getColumns().add(netmaskTableColumn);
    // Each column gets half the table width minus one pixel, so the two widths always sum to two
    // pixels less than the table; a 300px table gives two 149px columns.
    addressTableColumn.prefWidthProperty().bind(addressesTableView.widthProperty().divide(2).subtract(1));
    netmaskTableColumn.prefWidthProperty().bind(addressesTableView.widthProperty().divide(2).subtract(1));

    // The factory runs once for each row the table creates, and rows are reused for different
    // items. The menu actions therefore read getItem() when clicked and copy whatever IPv4 the row
    // shows at that moment.
    addressesTableView.setRowFactory(table -> {
      final TableRow<IPv4> iPv4TableRow = new TableRow<>();

      final MenuItem copyAddressMenuItem = new MenuItem("Copy IP Address");
      copyAddressMenuItem.setGraphic(GlyphUtils.createGlyph(FontAwesome.Glyph.COPY));
      copyAddressMenuItem.setOnAction(event -> {
        ClipboardContent content = new ClipboardContent();
        content.putString(iPv4TableRow.getItem().getAddress());
        Clipboard.getSystemClipboard().setContent(content);
      });

      final MenuItem copyNetmaskMenuItem = new MenuItem("Copy Netmask");
      copyNetmaskMenuItem.setGraphic(GlyphUtils.createGlyph(FontAwesome.Glyph.COPY));
      copyNetmaskMenuItem.setOnAction(event -> {
        ClipboardContent content = new ClipboardContent();
        content.putString(iPv4TableRow.getItem().getNetmask());
        Clipboard.getSystemClipboard().setContent(content);
      });

      final ContextMenu contextMenu = new ContextMenu(
          copyAddressMenuItem,
          copyNetmaskMenuItem
      );

      iPv4TableRow.setContextMenu(contextMenu);
      return iPv4TableRow;
    });

    addressesTableView.setItems(addressPool.getIPv4s());
    addressesTableView.setPrefWidth(300);
    // The height binding tracks the item count: 4 addresses give 4*30+35 = 155px, and an empty
    // pool leaves only the 35px header.
    addressesTableView.prefHeightProperty().bind(Bindings.size(addressesTableView.getItems()).multiply(30).add(35)); // 30px height per row + 35px for header row height

    VBox rootPane = new VBox(5);
    rootPane.setPadding(new Insets(5));
    rootPane.getChildren().add(addressesTableView);

    getDialogPane().setContent(rootPane);

    // OK is the only button and nothing is written back to the pool, so closing the dialog changes
    // nothing.
    getDialogPane().getButtonTypes().setAll(ButtonType.OK);
  }

}
