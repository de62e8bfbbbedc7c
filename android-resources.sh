# Run by Maven: unpacks the AARs into target/classes, then makes R and target/app.ap_ with Debian's aapt.
set -e
cd target
resources=() packages=()
for aar in dependency/*.aar; do
  dir=${aar%.aar}
  unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d classes
  if [ -f "$dir/res/values/values.xml" ]; then
    # aapt v1 reads neither aapt2's <id name="x"/> nor android:lStar (API 31).
    sed -i -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' -e '/android:lStar/d' "$dir/res/values/values.xml"
    resources+=(-S "$dir/res")
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
  fi
done
mkdir -p r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${resources[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J r -F app.ap_ --extra-packages "$(IFS=:; echo "${packages[*]}")"
javac -d classes $(find r -name R.java)
