/*
 * Shows the inventory item's photo and lets the user take a new one with a camera app, pick an
 * existing image, or delete the current photo. The photo bytes live in KaiDroidInv and the
 * temporary camera file in KaiDroidSessionData, both fetched from the session singleton in
 * onCreateView. Button actions arrive by name through callFotoMethod. A capture first passes a
 * camera permission request and then writes into a cache file; onActivityResult hands that file,
 * or a picked image, to ShrinkFotoTask with the activity's callback and the configured maximum
 * size. refreshViews redraws the image and the buttons after the data changed.
 */
package de.ixnovo.kaidroid.inventar.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import de.ixnovo.kaidroid.KaiDroidMethods;
import de.ixnovo.kaidroid.inventar.KaiDroidInv;
import de.ixnovo.kaidroid.inventar.KaiDroidSessionData;
import de.ixnovo.kaidroid.inventar.R;
import de.ixnovo.kaidroid.inventar.Settings;
import de.ixnovo.kaidroid.inventar.activities.InventargutActivity;
import de.ixnovo.kaidroid.tasks.ShrinkFotoTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Zeigt das Foto des Inventars an.
 */
public class InventargutFotoFragment extends Fragment implements InventarFragment {
    /**
     * These three names are the values callFotoMethod recognises.
     */
    public static final String BTN_CAMERA = "BTN_CAMERA";
    public static final String BTN_UPLOAD = "BTN_UPLOAD";
    public static final String BTN_DELETE = "BTN_DELETE";
    /**
     * File name pattern for captures; %s receives a timestamp down to the second.
     */
    private static final String KAIFILE_NAME = "kaifoto-%s.jpg";

    /**
     * The request codes let onActivityResult tell a camera result from a picked image.
     */
    private static final int REQUEST_TAKE_PICTURE = 3;
    private static final int REQUEST_PICK_IMAGE = 4;

    private ImageView iv;

    private Button btnFotoCamera, btnFotoUpload, btnFotoDelete;

    private KaiDroidSessionData kaiData;

    private KaiDroidInv kaiDroidInv;

    /**
     * Registering as a field initializer runs during construction, which the Activity Result API
     * requires before the fragment is created. When the permission is denied the callback does
     * nothing.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
            isGranted -> {
                if (isGranted) {
                    Intent intent;
                    Uri uri;

                    try {
                        // create temporary file for the camera result
                        kaiData.setTmpFotoFile(new File(getActivity().getCacheDir(), String.format(KAIFILE_NAME, new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()))));
                        // The authority must match a FileProvider configured for the app;
                        // getUriForFile throws if the file lies outside that provider's paths, and
                        // the catch below then clears the temporary file.
                        uri = FileProvider.getUriForFile(getActivity(), "de.ixnovo.kaidroid.inventar.provider", kaiData.getTmpFotoFile());

                        // now start the camera app
                        intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        // Setting the URI as ClipData lets these grant flags cover the
                        // EXTRA_OUTPUT location; the loop below additionally grants read and write
                        // access to every app that can handle the capture intent.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        intent.setClipData(ClipData.newRawUri("Foto", uri));

                        List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            getActivity().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }

                        // The temporary file stays registered in the session data so
                        // onActivityResult can still find it when the camera returns.
                        startActivityForResult(intent, REQUEST_TAKE_PICTURE);
                    } catch (Exception ex) {
                        // clear temporary file on error
                        kaiData.resetTmpFotoFile();

                        KaiDroidMethods.showMessage(getActivity(), ex);
                    }
                }
            });

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // These fields are first set here, so the permission callback and onActivityResult depend
        // on the view having been created.
        kaiDroidInv = KaiDroidSessionData.getInstance().getKaiInv();
        kaiData = KaiDroidSessionData.getInstance();

        View view = inflater.inflate(R.layout.fragment_inventargut_foto, container, false);

        iv = view.findViewById(R.id.ivFoto);
        btnFotoCamera = view.findViewById(R.id.btnCamera);
        btnFotoUpload = view.findViewById(R.id.btnUpload);
        btnFotoDelete = view.findViewById(R.id.btnDelete);

        setContents();
        initButtons();

        return view;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_TAKE_PICTURE) {
            if (resultCode == Activity.RESULT_OK) {
                // On success the camera has written into the temporary file, whose file URI is
                // passed to the shrink task.
                ShrinkFotoTask.getInstance().start(((InventargutActivity)getActivity()).getShrinkFotoTaskCallback(), getContext(), Uri.fromFile(kaiData.getTmpFotoFile()), Settings.getInstance().getFotosMaxSize());
            } else {
                // clear temporary file on result cancelled
                kaiData.resetTmpFotoFile();
                Toast.makeText(getActivity(), getResources().getString(R.string.alert_vorgang_abgebrochen), Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == REQUEST_PICK_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                // A successful pick can still arrive without an intent; the user then gets a
                // no-data message instead of a shrink run.
                if (data == null) {
                    KaiDroidMethods.showMessage(getActivity(), "", getResources().getString(R.string.alert_inv_foto_nodata), true, 0);
                } else {
                    // The chosen image's content URI goes to the shrink task in the same way as
                    // the camera file.
                    ShrinkFotoTask.getInstance().start(((InventargutActivity)getActivity()).getShrinkFotoTaskCallback(), getContext(), data.getData(), Settings.getInstance().getFotosMaxSize());
                }
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.alert_vorgang_abgebrochen), Toast.LENGTH_LONG).show();
            }
        }
    }

    public void refreshViews() {
        setContents();
        initButtons();
    }

    /**
     * Unknown names are ignored; the current view is passed along, but the handlers do not use it.
     */
    public void callFotoMethod(String methodName) {
        if (methodName.equals(BTN_CAMERA)) {
            onClickBtnFotoCamera(getView());
        } else if (methodName.equals(BTN_UPLOAD)) {
            onClickBtnFotoUpload(getView());
        } else if (methodName.equals(BTN_DELETE)) {
            onClickBtnFotoDelete(getView());
        }
    }

    private void onClickBtnFotoCamera(View view) {
        // Capturing starts only from the permission callback above, never directly from here.
        requestPermissionLauncher.launch(Manifest.permission.CAMERA);
    }

    private void onClickBtnFotoUpload(View view) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The chooser offers every app that can supply content of any image type.
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_PICK_IMAGE);
    }

    private void onClickBtnFotoDelete(View view) {
        // The photo bytes are cleared, and the activity is asked to refresh its data.
        kaiDroidInv.setFotoDaten(null);
        ((InventargutActivity)getActivity()).refreshDaten();
    }

    private void setContents() {
        byte[] fotoDaten;

        fotoDaten = kaiDroidInv.getFotoDaten();

        // Null or zero-length bytes show the add-photo icon unscaled in the centre; otherwise the
        // bytes are decoded and scaled to fit.
        if (fotoDaten == null || fotoDaten.length < 1) {
            iv.setScaleType(ImageView.ScaleType.CENTER);
            iv.setImageResource(R.drawable.outline_add_a_photo_black_48dp);
        } else {
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setImageBitmap(BitmapFactory.decodeByteArray(fotoDaten,0, fotoDaten.length));
        }
    }

    /**
     * Three cases are handled. In display state all buttons are hidden. With photos disabled,
     * camera and upload are hidden and delete keeps its current state. Otherwise the camera button
     * is shown only if the device has any camera, upload and delete are shown, and delete is
     * enabled when photo bytes are non-null.
     */
    private void initButtons() {
        if (((InventargutActivity)getActivity()).isAnzeigen()) {
            btnFotoCamera.setVisibility(View.INVISIBLE);
            btnFotoUpload.setVisibility(View.INVISIBLE);
            btnFotoDelete.setVisibility(View.INVISIBLE);
        } else if (!Settings.getInstance().isFotosEnabled()) {
            btnFotoCamera.setVisibility(View.INVISIBLE);
            btnFotoUpload.setVisibility(View.INVISIBLE);
        } else {
            if (getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                btnFotoCamera.setVisibility(View.VISIBLE);
            } else {
                btnFotoCamera.setVisibility(View.INVISIBLE);
            }
            btnFotoUpload.setVisibility(View.VISIBLE);
            btnFotoDelete.setVisibility(View.VISIBLE);
            btnFotoDelete.setEnabled(kaiDroidInv.getFotoDaten()!=null);
        }
    }
}
