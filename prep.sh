# Runs between Maven's copy of the support library AARs and the compile: unpacks the AARs' classes
# into target/classes, makes R and the compiled resources with Debian's aapt, and tells Robolectric
# where they are.
set -e
cd "$(dirname "$0")"
T=target; rm -rf $T/aar $T/gen; mkdir -p $T/aar $T/gen/r $T/classes
S=""; P=""
for f in $T/aars/*.aar; do n=$(basename $f .aar); mkdir -p $T/aar/$n; unzip -q -o $f -d $T/aar/$n
  if [ -f $T/aar/$n/classes.jar ]; then unzip -q -o $T/aar/$n/classes.jar -d $T/classes -x 'META-INF/*' || [ $? = 11 ]; fi
  if [ -d $T/aar/$n/res ] && [ -n "$(ls -A $T/aar/$n/res)" ]; then S="$S -S $T/aar/$n/res"; fi
  p=$(grep -o 'package="[^"]*"' $T/aar/$n/AndroidManifest.xml | cut -d'"' -f2); P="$P:$p"; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/gen/r -F $T/resources.ap_ --extra-packages ${P#:}
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOP
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=cloud.torviria.sayedmetwally
EOP
