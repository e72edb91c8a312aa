[playlist]
File1=sample_tone.wav
Title1=Tone From Playlist
Length1=1
File2=https://media.example.com/audio/remote-song.mp3
Title2=Remote Song
Length2=120
NumberOfEntries=2
Version=2
