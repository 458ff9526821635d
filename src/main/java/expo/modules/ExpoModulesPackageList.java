package expo.modules;

import expo.modules.core.interfaces.Package;
import expo.modules.kotlin.modules.Module;
import java.util.Arrays;
import java.util.List;

/** The app's module list, as Expo's autolinking writes it. */
public class ExpoModulesPackageList {
  public static List<Package> getPackageList() {
    return Arrays.<Package>asList(new expo.modules.imagecachetuning.ImageCacheTuningPackage());
  }

  public static List<Class<? extends Module>> getModulesList() {
    return Arrays.<Class<? extends Module>>asList(
      expo.modules.audiokeepalive.AudioKeepAliveModule.class,
      expo.modules.backupnotification.BackupNotificationModule.class,
      expo.modules.clientperformance.ClientPerformanceModule.class,
      expo.modules.downloadnotification.DownloadNotificationModule.class,
      expo.modules.landiscovery.LanDiscoveryModule.class,
      expo.modules.maplocation.MapLocationModule.class,
      expo.modules.meetingrecordingservice.MeetingRecordingServiceModule.class,
      expo.modules.nativeupload.NativeUploadModule.class,
      expo.modules.networkdiagnostics.NetworkDiagnosticsModule.class,
      expo.modules.onboardingrealtimeaudio.OnboardingRealtimeAudioModule.class,
      expo.modules.peergine.PeergineModule.class,
      expo.modules.photopicker.ExpoPhotoPickerModule.class,
      expo.modules.replyselectabletext.ReplySelectableTextModule.class
    );
  }
}
